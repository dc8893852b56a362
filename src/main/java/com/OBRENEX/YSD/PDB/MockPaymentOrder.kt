package com.OBRENEX.YSD.PDB

import com.OBRENEX.YSD.PDB.network.ApiService

/**
 * 模拟支付订单创建
 */
fun VipActivity.createMockOrder(): ApiService.CreateOrderResponse? {
    var result: ApiService.CreateOrderResponse? = null

    // Blocks the caller; returns null unless the callback sets result within the 2000 ms sleep.
    ApiService.createAlipayOrder(userToken, selectedPackage) { response ->
        result = response
    }

    // 等待响应
    Thread.sleep(2000)
    return result
}
