/*
 * Holds one shared WeChat SDK handle, created and registered lazily, and uses it to check that the
 * WeChat client is installed and to send an authorization request. Results of the request never
 * come back here: the SDK hands them to the entry activity, which reads the same handle. The
 * callback passed to login therefore only hears about failures before the request leaves.
 */
package com.OBRENEX.YSD.PDB.wechat

import android.content.Context
import android.util.Log

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信SDK登录管理器
 * 专门处理微信SDK授权登录
 */
object WechatLoginManager {
    private const val TAG = "WechatLoginManager"
    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    /**
     * Null until init succeeds, and stays null if creation throws, so every caller re-checks it.
     */
    private var wxApi: IWXAPI? = null

    /**
     * 回调接口
     */
    interface WechatLoginCallback {
        fun onSuccess(code: String)
        fun onCancel()
        fun onError(error: String)
    }

    /**
     * 获取微信API实例
     */
    fun getWXAPI(): IWXAPI? = wxApi

    /**
     * 初始化微信SDK
     */
    fun init(context: Context) {
        try {
            wxApi = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true)
            wxApi?.registerApp(WECHAT_APP_ID)
            Log.d(TAG, "微信SDK初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "微信SDK初始化失败", e)
        }
    }

    /**
     * 检查微信是否已安装
     */
    fun isWechatInstalled(context: Context): Boolean {
        if (wxApi == null) {
            init(context)
        }
        return wxApi?.isWXAppInstalled ?: false
    }

    /**
     * 开始微信登录
     */
    fun login(context: Context, callback: WechatLoginCallback? = null) {
        if (wxApi == null) {
            init(context)
        }

        if (!isWechatInstalled(context)) {
            callback?.onError("未安装微信客户端")
            return
        }

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_sdk_guarder_login"
        }

        // A null handle counts as a failed send, which reports an error through the callback.
        val sendResult = wxApi?.sendReq(req) ?: false
        if (sendResult) {
            Log.d(TAG, "微信登录请求发送成功")
        } else {
            Log.e(TAG, "微信登录请求发送失败")
            callback?.onError("发起微信登录失败")
        }
    }
}
