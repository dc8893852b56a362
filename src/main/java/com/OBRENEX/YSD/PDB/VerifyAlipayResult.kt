/*
 * Starts Alipay verification with a callback that stores the response in a shared reference. It
 * then blocks the calling thread 1.5 seconds and returns whatever the callback stored by then.
 */
package com.OBRENEX.YSD.PDB

import com.OBRENEX.YSD.PDB.network.ApiService

import kotlin.jvm.internal.Ref

/**
 * 验证支付宝支付结果
 */
internal fun VipActivity.verifyAlipayResult(resultInfo: Map<String, String>): ApiService.VerifyPaymentResponse? {
    val resultObject = Ref.ObjectRef<ApiService.VerifyPaymentResponse?>()
    
    ApiService.verifyAlipayPayment(userToken, resultInfo, VerifyResultSetter(resultObject))
    
    // 等待验证结果
    Thread.sleep(1500)
    // Null if the callback has not run yet.
    return resultObject.element
}
