/*
 * Completes a registration request: a 2xx body becomes an ApiService.AuthResponse, and every
 * failure becomes a message. Network errors and parse errors carry the exception text. Server
 * errors use the body's "detail" string when present, and otherwise a fixed registration-failed
 * text.
 */
package com.OBRENEX.YSD.PDB.network

import com.google.gson.JsonObject
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 注册异步回调处理
 */
class RegisterCallback(private val callback: (ApiService.AuthResponse?, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // No response exists on this path, so only the exception text is available.
        callback(null, "网络错误: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            val body = response.body?.string()

            if (response.isSuccessful) {
                try {
                    // Gson fills only the fields present in the JSON; absent ones stay at their
                    // defaults, and no exception is raised.
                    val authResponse = ApiService.gson.fromJson(body, ApiService.AuthResponse::class.java)
                    callback(authResponse, null)
                } catch (e: Exception) {
                    callback(null, "解析错误: ${e.message}")
                }
            } else {
                try {
                    val errorObj = ApiService.gson.fromJson(body, JsonObject::class.java)
                    // A null body makes errorObj null; the dereference throws and the catch
                    // supplies the default text.
                    val detail = errorObj.get("detail")?.asString ?: "注册失败"
                    callback(null, detail)
                } catch (e: Exception) {
                    callback(null, "注册失败")
                }
            }
        }
    }
}
