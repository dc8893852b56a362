/*
 * Adapts Alipay results to VipActivity: a success goes to its payment verification with the order
 * id filled in, while a failure or cancellation only shows a toast posted to the UI thread.
 */
package com.OBRENEX.YSD.PDB

import android.widget.Toast
import com.OBRENEX.YSD.PDB.payment.AlipayManager

/**
 * 支付宝支付回调
 */
class AlipayPaymentCallback(private val activity: VipActivity) :
    AlipayManager.PaymentCallback {

    override fun onPaymentSuccess(resultInfo: Map<String, String>) {
        // 确保resultInfo包含out_trade_no字段
        val enhancedResult = resultInfo.toMutableMap()
        // An absent or empty out_trade_no falls back to the activity's currentOrderId, or to an
        // empty string when that is null.
        if (!enhancedResult.containsKey("out_trade_no") || enhancedResult["out_trade_no"].isNullOrEmpty()) {
            enhancedResult["out_trade_no"] = activity.currentOrderId ?: ""
        }
        activity.verifyPayment(enhancedResult)
    }

    override fun onPaymentFailed(errorMsg: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, "支付失败: $errorMsg", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPaymentCancelled() {
        activity.runOnUiThread {
            Toast.makeText(activity, "支付已取消", Toast.LENGTH_SHORT).show()
        }
    }
}
