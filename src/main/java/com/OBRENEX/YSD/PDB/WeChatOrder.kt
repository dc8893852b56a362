/*
 * Requests a WeChat order, sleeps a fixed 800 ms, then returns the response stored by then, or
 * null.
 */
package com.OBRENEX.YSD.PDB

import com.OBRENEX.YSD.PDB.network.ApiService

fun VipActivity.createWeChatOrder(): ApiService.WechatOrderResponse? {
    var result: ApiService.WechatOrderResponse? = null

    ApiService.createWeChatOrder(userToken, selectedPackage) { response ->
        result = response
    }

    Thread.sleep(800)
    return result
}
