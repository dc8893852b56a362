/*
 * Runs a test-mode payment. The order is created off the main thread and the loading dialog is
 * closed. A non-cancelable dialog then lets the user either fake a successful payment or cancel. A
 * confirmed payment is passed to verifyPayment with a made-up result map, the same way
 * AlipayPaymentCallback reports a real success.
 */
package com.OBRENEX.YSD.PDB

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 开始模拟支付
 */
suspend fun VipActivity.startMockPayment(loadingDialog: AlertDialog) {
    try {
        // createMockOrder blocks on a latch until the callback answers, so it runs on the IO
        // dispatcher instead of the calling thread.
        val response = withContext(Dispatchers.IO) {
            createMockOrder()
        }

        loadingDialog.dismiss()

        // A null response is reported as a connection failure.
        if (response == null) {
            showErrorDialog("创建订单失败", "无法连接到服务器，请检查网络连接\n\n提示：请确保后端服务器已启动")
            return
        }

        currentOrderId = response.order_id

        // 显示支付确认对话框
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("模拟支付")
            .setMessage(
                "【测试模式】\n\n" +
                        "套餐：${response.plan_info.name}\n" +
                        "金额：¥${response.plan_info.price}\n" +
                        "订单号：${response.order_id}\n\n" +
                        "点击确定模拟支付成功"
            )
            .setPositiveButton("确定（支付成功）") { _, _ ->
                // 模拟支付成功回调
                val mockResult = mapOf(
                    "resultStatus" to "9000",
                    "out_trade_no" to response.order_id,
                    "trade_no" to "MOCK_${System.currentTimeMillis()}"
                )
                verifyPayment(mockResult)
            }
            .setNegativeButton("取消（支付失败）") { _, _ ->
                Toast.makeText(this@startMockPayment, "支付已取消", Toast.LENGTH_SHORT).show()
            }
            .setCancelable(false)
            .show()

    } catch (e: CancellationException) {
        // A cancelled scope (e.g. the activity closing) is passed on, with no error dialog.
        loadingDialog.dismiss()
        throw e
    } catch (e: Exception) {
        // Any other failure, including one thrown while creating the order, closes the dialog and
        // shows its message, or 未知错误 when it has none.
        loadingDialog.dismiss()
        showErrorDialog("支付异常", e.message ?: "未知错误")
    }
}
