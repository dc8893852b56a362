/*
 * Completes a review submission by passing either an ApiService.ReviewSubmitResponse or a message
 * to the two-argument lambda. A 2xx status triggers parsing. On any other status, the message is
 * the server's "detail" string when it is readable, otherwise a fixed submission-failed text. I/O
 * failures report the exception message.
 */
package com.OBRENEX.YSD.PDB.network

import com.google.gson.JsonObject
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 提交评价异步回调处理
 */
class SubmitReviewCallback(private val callback: (ApiService.ReviewSubmitResponse?, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The call never reached a response, so the message is built from the exception alone.
        callback(null, "网络错误: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            val body = response.body?.string()

            if (response.isSuccessful) {
                try {
                    // An empty 2xx body yields a null response with a null message, which callers
                    // must handle.
                    val reviewResponse = ApiService.gson.fromJson(body, ApiService.ReviewSubmitResponse::class.java)
                    callback(reviewResponse, null)
                } catch (e: Exception) {
                    callback(null, "解析错误: ${e.message}")
                }
            } else {
                try {
                    val errorObj = ApiService.gson.fromJson(body, JsonObject::class.java)
                    // Only a string detail is used, as in {"detail":"already reviewed"}; any other
                    // shape ends in the fixed text below.
                    val detail = errorObj.get("detail")?.asString ?: "提交评价失败"
                    callback(null, detail)
                } catch (e: Exception) {
                    callback(null, "提交评价失败")
                }
            }
        }
    }
}
