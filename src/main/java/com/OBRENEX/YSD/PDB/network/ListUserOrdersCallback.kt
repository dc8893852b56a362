/*
 * Parses a successful body into ApiService.OrderListResponse for the lambda. Transport errors,
 * non-2xx statuses and unparseable bodies all yield null, so callers cannot tell them apart.
 */
package com.OBRENEX.YSD.PDB.network

import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 查询用户订单列表的Callback
 */
class ListUserOrdersCallback(private val callback: (ApiService.OrderListResponse?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read before the status check, so error content is consumed and then dropped.
        response.use { response ->
            val body = response.body?.string()

            if (response.isSuccessful) {
                try {
                    // A null or empty body makes Gson return null without throwing, which also
                    // reaches the lambda as null.
                    val orderListResponse = ApiService.gson.fromJson(body, ApiService.OrderListResponse::class.java)
                    callback(orderListResponse)
                } catch (e: Exception) {
                    callback(null)
                }
            } else {
                callback(null)
            }
        }
    }
}
