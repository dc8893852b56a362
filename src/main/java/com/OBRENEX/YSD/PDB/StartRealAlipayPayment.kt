/*
 * Creates a real Alipay order on the IO dispatcher, closes the loading dialog, then hands the
 * order string to AlipayManager with a callback bound to this activity.
 */
package com.OBRENEX.YSD.PDB

import androidx.appcompat.app.AlertDialog
import com.OBRENEX.YSD.PDB.payment.AlipayManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 开始真实支付宝支付
 */
suspend fun VipActivity.startRealAlipayPayment(loadingDialog: AlertDialog) {
    try {
        val response = withContext(Dispatchers.IO) {
            createRealAlipayOrder()
        }

        loadingDialog.dismiss()

        if (response == null) {
            showErrorDialog("创建订单失败", "无法连接到服务器，请检查网络连接\n\n提示：请确保后端服务器已启动")
            return
        }

        // Stored before paying so AlipayPaymentCallback can fill in a missing out_trade_no.
        currentOrderId = response.order_id

        // 调起支付宝支付
        AlipayManager.pay(
            this@startRealAlipayPayment,
            response.order_string,
            AlipayPaymentCallback(this@startRealAlipayPayment)
        )

    } catch (e: Exception) {
        loadingDialog.dismiss()
        showErrorDialog("支付异常", e.message ?: "未知错误")
    }
}
