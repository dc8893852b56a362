/*
 * Parses a 2xx response into ApiService.VerifyPaymentResponse for the lambda. Network errors,
 * other statuses and bad JSON all give null, so the lambda sees only the server's verification
 * result or its absence.
 */
package com.OBRENEX.YSD.PDB.network

import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 验证支付宝支付结果的Callback
 */
class VerifyAlipayPaymentCallback(private val callback: (ApiService.VerifyPaymentResponse?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            if (response.isSuccessful) {
                // The body is read only for 2xx responses; for other statuses, use closes it
                // unread.
                val body = response.body?.string()
                try {
                    val verifyResponse = ApiService.gson.fromJson(body, ApiService.VerifyPaymentResponse::class.java)
                    callback(verifyResponse)
                } catch (e: Exception) {
                    // Reached on malformed JSON, or when the lambda itself throws, which makes it
                    // run a second time.
                    callback(null)
                }
            } else {
                callback(null)
            }
        }
    }
}
