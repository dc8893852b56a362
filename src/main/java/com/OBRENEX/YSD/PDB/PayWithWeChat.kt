/*
 * Starts a WeChat Pay payment from VipActivity. It creates the order on the IO dispatcher, then
 * checks that the returned AppID matches the client's and that WeChat is installed and supports
 * pay. Only then does it hand a PayReq built from the order fields to the WeChat SDK. Each failed
 * check shows an error dialog and returns, and the loading dialog is dismissed on every path,
 * exceptions included.
 */
package com.OBRENEX.YSD.PDB

import androidx.appcompat.app.AlertDialog

import com.OBRENEX.YSD.PDB.network.ApiService
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Meant to run in a main-thread coroutine, because after the IO switch it touches dialogs
 * directly.
 */
suspend fun VipActivity.payWithWeChat(loadingDialog: AlertDialog) {
    try {
        val orderResponse = withContext(Dispatchers.IO) { createWeChatOrder() }
        loadingDialog.dismiss()
        if (orderResponse == null) {
            showErrorDialog("创建订单失败", "无法获取微信支付参数，请稍后再试")
            return
        }
        // 保存订单ID
        try {
            // A non-String value sets currentOrderId to null, while a missing field throws into
            // the empty catch and leaves currentOrderId unchanged.
            val f = ApiService.WechatOrderResponse::class.java.getDeclaredField("order_id")
            f.isAccessible = true
            currentOrderId = f.get(orderResponse) as? String
        } catch (ignore: Exception) { /* 无order_id字段也不影响 */ }
        val serverAppId = orderResponse.appid
        if (serverAppId.isNullOrEmpty()) {
            showErrorDialog("下单返回异常", "服务端返回的微信AppID为空，无法调起支付。")
            return
        }
        val clientAppId = "WECHAT_APP_ID_PLACEHOLDER"
        // Any difference, including case, stops the payment before the SDK is created.
        if (serverAppId != clientAppId) {
            showErrorDialog("AppID不匹配", "服务端返回AppID：$serverAppId，与客户端配置：$clientAppId 不一致。请确认服务端与开放平台配置。")
            return
        }
        val iwxapi = WXAPIFactory.createWXAPI(this, serverAppId, true)
        iwxapi.registerApp(serverAppId)
        if (!iwxapi.isWXAppInstalled) {
            showErrorDialog("无法调起微信", "未检测到微信客户端，请安装或启用微信后重试。")
            return
        }
        // wxAppSupportAPI is the installed WeChat's API level, which must reach the SDK's pay
        // threshold.
        val supportsPay = iwxapi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
        if (!supportsPay) {
            showErrorDialog("微信版本过低", "当前微信版本不支持支付功能，请升级微信后重试。")
            return
        }
        val request = PayReq().apply {
            appId = orderResponse.appid
            partnerId = orderResponse.partnerid
            prepayId = orderResponse.prepayid
            packageValue = orderResponse.`package`
            nonceStr = orderResponse.noncestr
            timeStamp = orderResponse.timestamp
            sign = orderResponse.sign
        }
        // True only means the request was dispatched; nothing here waits for the payment outcome.
        val sendResult = iwxapi.sendReq(request)
        if (!sendResult) {
            val diag = buildString {
                append("sendReq 返回 false，可能原因：\n\n")
                append("• 包名/签名未在微信开放平台绑定\n")
                append("• AppID 配置不一致\n")
                append("• 设备微信被禁用或不支持支付\n")
                append("• 订单参数无效（prepayId/签名）")
            }
            showErrorDialog("无法调起微信", diag)
        }
    } catch (e: CancellationException) {
        // A cancelled scope (e.g. the activity closing) is passed on, with no error dialog.
        loadingDialog.dismiss()
        throw e
    } catch (e: Exception) {
        // Failures from order creation or the SDK calls end here.
        loadingDialog.dismiss()
        showErrorDialog("微信支付异常", e.message ?: "未知错误")
    }
}
