/*
 * Receives WeChat SDK results through the shared handle, exchanges a successful authorization code
 * for a backend login, and stores the returned session and profile data before opening the main
 * screen. onCreate and onNewIntent both pass the current intent to the handle, which calls back
 * into onReq or onResp. Most outcomes finish this activity, either directly or after starting the
 * main screen in a fresh task. The static callback in the companion object lets another component
 * observe success, cancellation and errors. It is read at each outcome and never cleared here.
 */
package com.OBRENEX.YSD.PDB.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.wechat.WechatLoginManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 微信SDK授权登录回调Activity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
        /**
         * Assigned from outside this class and kept in the companion object, so it outlives any
         * single activity instance and holds whatever was last set.
         */
        var wechatLoginCallback: WechatLoginManager.WechatLoginCallback? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        try {
            val api = WechatLoginManager.getWXAPI()
            // If the manager was never initialized in this process, nothing can decode the intent,
            // so the activity closes without notifying the callback.
            if (api == null) {
                Log.e(TAG, "WXAPI未初始化")
                finish()
                return
            }

            api.handleIntent(intent, this)
        } catch (e: Exception) {
            Log.e(TAG, "处理微信回调失败", e)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent, such as the nickname extra in
        // saveUserInfo, pointing at the newest delivery.
        setIntent(intent)
        
        val api = WechatLoginManager.getWXAPI()
        api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        // 微信主动向应用发送请求（我们不处理）
        Log.d(TAG, "onReq: ${req?.type}")
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp: errCode=${resp?.errCode}, errStr=${resp?.errStr}")

        // A null response falls into the else branch, and its missing error text is replaced by
        // the default message.
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 授权成功，获取code
                if (resp is SendAuth.Resp) {
                    val code = resp.code
                    Log.d(TAG, "微信授权成功，code: $code")
                    handleWechatLogin(code)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消授权
                Log.d(TAG, "用户取消微信授权")
                wechatLoginCallback?.onCancel()
                android.widget.Toast.makeText(this, "已取消微信登录", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                // 用户拒绝授权
                Log.d(TAG, "用户拒绝微信授权")
                wechatLoginCallback?.onError("拒绝授权")
                android.widget.Toast.makeText(this, "微信授权被拒绝", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
            else -> {
                // 其他错误
                Log.e(TAG, "微信授权失败: ${resp?.errStr}")
                wechatLoginCallback?.onError(resp?.errStr ?: "未知错误")
                android.widget.Toast.makeText(this, "微信登录失败", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * 处理微信登录（使用code调用后端）
     */
    private fun handleWechatLogin(code: String) {
        // The coroutine starts on the main thread and wraps the ApiService call in an IO context.
        // The result comes back through a callback posted with runOnUiThread, so preference
        // writes, toasts and navigation all run on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiService.wechatLogin(code, callback = { response, error ->
                        runOnUiThread {
                            // A non-null response means success. Otherwise the error text, or a
                            // default, goes to both the callback and a toast.
                            if (response != null) {
                                // 登录成功
                                saveUserInfo(
                                    token = response.token,
                                    userId = response.user_id,
                                    isVip = response.is_vip,
                                    vipExpireDate = response.vip_expire_date,
                                    wechatId = response.wechat_id,
                                    trialActive = response.trial_active,
                                    trialExpireDate = response.trial_expire_date
                                )

                                // 保存微信信息
                                response.nickname?.let { nickname ->
                                    getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                                        .edit().putString("user_nickname", nickname).apply()
                                }
                                // The avatar is written only when the server returns one;
                                // otherwise any value stored earlier stays in place.
                                response.avatar_url?.let { avatarUrl ->
                                    getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                                        .edit().putString("user_avatar_url", avatarUrl).apply()
                                }

                                // The callback receives the authorization code, not the server
                                // token.
                                wechatLoginCallback?.onSuccess(code)
                                android.widget.Toast.makeText(this@WXEntryActivity, "微信登录成功", android.widget.Toast.LENGTH_SHORT).show()

                                // 发送心跳
                                ApiService.heartbeat(
                                    sessionToken = response.token,
                                    callback = null
                                )

                                // 跳转主界面
                                navigateToMain()
                            } else {
                                wechatLoginCallback?.onError(error ?: "登录失败")
                                android.widget.Toast.makeText(this@WXEntryActivity, error ?: "微信登录失败", android.widget.Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        }
                    })
                }
            } catch (e: Exception) {
                // Handles exceptions thrown while starting the request, reporting the message and
                // closing the activity like the other failure paths.
                Log.e(TAG, "微信登录异常", e)
                wechatLoginCallback?.onError(e.message ?: "登录异常")
                android.widget.Toast.makeText(this@WXEntryActivity, "微信登录异常", android.widget.Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * 保存用户信息
     */
    private fun saveUserInfo(
        token: String?,
        userId: String?,
        isVip: Boolean,
        vipExpireDate: String?,
        wechatId: String?,
        trialActive: Boolean,
        trialExpireDate: String?
    ) {
        // These keys share the user_prefs file with the nickname and avatar writes. apply updates
        // the in-memory preferences at once and writes to disk later, so the main screen already
        // sees the values.
        getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("user_token", token)
            .putString("user_id", userId)
            .putString("user_wechat_id", wechatId)
            .putString("user_nickname", try { intent.getStringExtra("nickname") } catch (e: Exception) { null })
            .apply()

        // 更新会员信息
        LoginActivity.updateMembershipInfo(
            this,
            isVip,
            vipExpireDate,
            trialActive,
            trialExpireDate
        )
    }

    /**
     * 跳转到主界面
     */
    private fun navigateToMain() {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            // Combining CLEAR_TASK with NEW_TASK drops the activities in the current task, so the
            // main screen starts as the root of a fresh task.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(mainIntent)
        finish()
    }
}
