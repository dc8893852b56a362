/*
 * Completes a WeChat login request through the shared auth-callback shape: the AuthResponse with a
 * null message on success, or null with a message on failure. Error responses prefer the server's
 * "detail" string. Otherwise they use a fixed WeChat-login-failed text, so the lambda always gets
 * something displayable.
 */
package com.OBRENEX.YSD.PDB.network

import com.google.gson.JsonObject
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 微信登录异步回调处理
 */
class WechatLoginCallback(private val callback: (ApiService.AuthResponse?, String?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The I/O exception's message may be null and is then shown literally.
        callback(null, "网络错误: ${e.message}")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            val body = response.body?.string()

            if (response.isSuccessful) {
                try {
                    // An empty body makes Gson return null here, so both arguments can be null
                    // together.
                    val authResponse = ApiService.gson.fromJson(body, ApiService.AuthResponse::class.java)
                    callback(authResponse, null)
                } catch (e: Exception) {
                    callback(null, "解析错误: ${e.message}")
                }
            } else {
                try {
                    val errorObj = ApiService.gson.fromJson(body, JsonObject::class.java)
                    // A detail given as a JSON null makes asString throw; the catch then sends the
                    // fixed text.
                    val detail = errorObj.get("detail")?.asString ?: "微信登录失败"
                    callback(null, detail)
                } catch (e: Exception) {
                    callback(null, "微信登录失败")
                }
            }
        }
    }
}
