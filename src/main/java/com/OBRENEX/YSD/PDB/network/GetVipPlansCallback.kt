/*
 * OkHttp callback that turns a response holding a "plans" JSON object into a map from plan key to
 * ApiService.VipPlan and passes it to the lambda. Every other outcome passes null instead: an I/O
 * error, a non-2xx status, or missing or malformed JSON. Callers therefore learn only that the
 * plans are unavailable, not why.
 */
package com.OBRENEX.YSD.PDB.network

import com.google.gson.JsonObject
import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取VIP套餐列表的Callback
 */
class GetVipPlansCallback(private val callback: (Map<String, ApiService.VipPlan>?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path; the body is read only when the status is 2xx.
        response.use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string()
                try {
                    val jsonObject = ApiService.gson.fromJson(body, JsonObject::class.java)
                    val plansObject = jsonObject.getAsJsonObject("plans")
                    val plans = mutableMapOf<String, ApiService.VipPlan>()

                    // Each entry is parsed on its own. For {"plans":{"m":{..},"y":{..}}} the map
                    // gets keys m and y in the server's order.
                    for ((key, value) in plansObject.entrySet()) {
                        val plan = ApiService.gson.fromJson(value, ApiService.VipPlan::class.java)
                        plans[key] = plan
                    }

                    callback(plans)
                } catch (e: Exception) {
                    // A null body or an absent plans object throws here and ends as null. A throw
                    // from the lambda itself also lands here and calls it again with null.
                    callback(null)
                }
            } else {
                callback(null)
            }
        }
    }
}
