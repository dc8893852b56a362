/*
 * Handles the username-and-password login response and reports through the same two-argument
 * lambda as the other auth callbacks. Exactly one argument carries meaning: the parsed
 * AuthResponse on a 2xx status, or a message built from the I/O error, the parse error, or the
 * server's "detail" field.
 */
package com.OBRENEX.YSD.PDB.network

import com.google.gson.JsonObject
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 用户名密码登录Callback
 */
class LoginWithUsernameCallback(private val callback: (ApiService.AuthResponse?, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The lambda runs on OkHttp's callback thread, so UI work must be posted elsewhere.
        callback(null, "网络错误: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            val body = response.body?.string()

            if (response.isSuccessful) {
                try {
                    // If the lambda throws here, the catch below calls it again with a parse-error
                    // message.
                    val authResponse = ApiService.gson.fromJson(body, ApiService.AuthResponse::class.java)
                    callback(authResponse, null)
                } catch (e: Exception) {
                    callback(null, "解析错误: ${e.message}")
                }
            } else {
                try {
                    val errorObj = ApiService.gson.fromJson(body, JsonObject::class.java)
                    // For {"detail":"user not found"} that text reaches the lambda. An
                    // object-valued detail makes asString throw, and the catch supplies the
                    // generic message.
                    val detail = errorObj.get("detail")?.asString ?: "登录失败"
                    callback(null, detail)
                } catch (e: Exception) {
                    callback(null, "登录失败")
                }
            }
        }
    }
}
