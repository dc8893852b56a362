/*
 * Starts an Alipay order request, sleeps a fixed 2000 ms, then returns whatever response the
 * callback stored by then, else null.
 */
package com.OBRENEX.YSD.PDB

import com.OBRENEX.YSD.PDB.network.ApiService

/**
 * 真实支付宝订单创建
 */
fun VipActivity.createRealAlipayOrder(): ApiService.CreateOrderResponse? {
    var result: ApiService.CreateOrderResponse? = null

    ApiService.createAlipayOrder(userToken, selectedPackage) { response ->
        result = response
    }

    Thread.sleep(2000)
    return result
}
