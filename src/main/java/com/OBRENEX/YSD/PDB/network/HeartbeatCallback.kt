/*
 * Reports reachability as a Boolean: true for a 2xx status, false for a non-2xx status or an I/O
 * failure. A null lambda ignores the result.
 */
package com.OBRENEX.YSD.PDB.network

import java.io.IOException
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 心跳检测Callback
 */
class HeartbeatCallback(private val callback: ((Boolean) -> Unit)?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback?.invoke(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is never read; use still closes it so the connection is released.
        response.use { response ->
            callback?.invoke(response.isSuccessful)
        }
    }
}
