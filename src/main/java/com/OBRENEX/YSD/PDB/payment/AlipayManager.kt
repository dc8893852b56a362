/*
 * Runs an Alipay payment and reduces the SDK's result to one of three callbacks. pay calls
 * PayTask.payV2 on the IO dispatcher and flattens the returned map, including the '&'-joined pairs
 * in its "result" string, into one map. handlePayResult then picks a callback from resultStatus.
 * Both the normal path and the exception path switch to the Main dispatcher before calling back.
 * mockPay skips the SDK and posts a fixed success or failure to the main looper.
 */
package com.OBRENEX.YSD.PDB.payment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝支付管理器
 * 封装支付宝 SDK 调用
 */
object AlipayManager {
    
    private const val TAG = "AlipayManager"
    
    /**
     * 支付结果回调接口
     */
    interface PaymentCallback {
        fun onPaymentSuccess(resultInfo: Map<String, String>)
        fun onPaymentFailed(errorMsg: String)
        fun onPaymentCancelled()
    }
    
    /**
     * 执行支付宝支付
     * @param activity 当前 Activity
     * @param orderString 订单字符串
     * @param callback 支付结果回调
     */
    suspend fun pay(
        activity: Activity,
        orderString: String,
        callback: PaymentCallback
    ) = withContext(Dispatchers.IO) {
        // Any exception from the SDK call or from parsing becomes onPaymentFailed with the
        // exception message, so the caller gets exactly one callback.
        try {
                // 使用支付宝 SDK 进行真实支付
                Log.d(TAG, "使用支付宝生产环境（真实支付）")
                // payV2 blocks until the user finishes in the Alipay UI, which is why this runs on
                // Dispatchers.IO.
                val alipay = PayTask(activity)
                val result = alipay.payV2(orderString, true)
                
                Log.d(TAG, "支付结果: $result")
                
                // 解析支付结果
                val payResult = parsePayResult(result)
                
                // 在主线程处理结果
                withContext(Dispatchers.Main) {
                    // Callbacks usually touch UI, so they are delivered on the main thread.
                    handlePayResult(payResult, callback)
                }
        } catch (e: Exception) {
            Log.e(TAG, "支付异常: ${e.message}", e)
            
            withContext(Dispatchers.Main) {
                callback.onPaymentFailed("支付异常: ${e.message}")
            }
        }
    }
    
    /**
     * 解析支付结果
     */
    private fun parsePayResult(rawResult: Map<String, String>): Map<String, String> {
        val resultMap = mutableMapOf<String, String>()
        
        try {
            // Missing keys become empty strings, so later lookups of these three never return
            // null.
            val resultStatus = rawResult["resultStatus"] ?: ""
            val result = rawResult["result"] ?: ""
            val memo = rawResult["memo"] ?: ""
            
            resultMap["resultStatus"] = resultStatus
            resultMap["result"] = result
            resultMap["memo"] = memo
            
            // 解析支付宝返回的详细参数
            if (result.isNotEmpty()) {
                // For example, "a=1&b=2" adds a→1 and b→2. A pair whose value contains '=' splits
                // into more than two parts and is skipped. A pair named resultStatus, result or
                // memo replaces the value stored above.
                val params = result.split("&")
                for (param in params) {
                    val keyValue = param.split("=")
                    if (keyValue.size == 2) {
                        resultMap[keyValue[0]] = keyValue[1]
                    }
                }
            }
            
            Log.d(TAG, "解析后的支付结果: $resultMap")
        } catch (e: Exception) {
            Log.e(TAG, "解析支付结果异常: ${e.message}", e)
        }
        
        // If parsing throws, the entries filled so far are still returned.
        return resultMap
    }
    
    /**
     * 处理支付结果
     */
    private fun handlePayResult(
        result: Map<String, String>,
        callback: PaymentCallback
    ) {
        val resultStatus = result["resultStatus"] ?: ""
        
        // Only 9000 counts as success. 8000 (still processing) is reported through
        // onPaymentFailed, and an empty or unknown status falls to else.
        when (resultStatus) {
            "9000" -> {
                // 支付成功
                Log.d(TAG, "支付成功")
                callback.onPaymentSuccess(result)
            }
            "8000" -> {
                // 支付处理中
                Log.d(TAG, "支付处理中")
                callback.onPaymentFailed("支付处理中，请稍后查看订单状态")
            }
            "4000" -> {
                // 支付失败
                Log.d(TAG, "支付失败")
                // If memo was absent, it was stored as "", so the message ends right after the
                // colon.
                callback.onPaymentFailed("支付失败: ${result["memo"]}")
            }
            "6001" -> {
                // 用户取消
                Log.d(TAG, "用户取消支付")
                callback.onPaymentCancelled()
            }
            "6002" -> {
                // 网络错误
                Log.d(TAG, "网络连接出错")
                callback.onPaymentFailed("网络连接出错，请检查网络设置")
            }
            else -> {
                // 其他异常
                Log.d(TAG, "支付异常: $resultStatus")
                callback.onPaymentFailed("支付异常: ${result["memo"]}")
            }
        }
    }
    
    /**
     * 模拟支付（用于测试）
     */
    fun mockPay(callback: PaymentCallback, success: Boolean = true) {
        // The callback fires after 2000 ms on the main looper. out_trade_no and trade_no each read
        // the clock separately, so their numbers may differ.
        Handler(Looper.getMainLooper()).postDelayed({
            if (success) {
                val mockResult = mapOf(
                    "resultStatus" to "9000",
                    "out_trade_no" to "MOCK_ORDER_${System.currentTimeMillis()}",
                    "trade_no" to "MOCK_TRADE_${System.currentTimeMillis()}"
                )
                callback.onPaymentSuccess(mockResult)
            } else {
                callback.onPaymentFailed("模拟支付失败")
            }
        }, 2000) // 模拟 2 秒延迟
    }
}
