package com.OBRENEX.YSD.PDB

import com.OBRENEX.YSD.PDB.network.ApiService

/**
 * 模拟支付订单创建
 */
fun VipActivity.createMockOrder(): ApiService.CreateOrderResponse? {
    var result: ApiService.CreateOrderResponse? = null
    val done = java.util.concurrent.CountDownLatch(1)

    // Blocks the caller until the callback has set result; null means the order failed.
    ApiService.createAlipayOrder(userToken, selectedPackage) { response ->
        result = response
        done.countDown()
    }

    // 等待响应
    done.await()
    return result
}
