package com.OBRENEX.YSD.PDB

import android.os.Looper
import com.OBRENEX.YSD.PDB.network.ApiService
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/** Shared by the tests: the server stand-in, and waiting for work that comes back on OkHttp threads. */
object TestSupport {
    /** One stand-in per test sandbox; the app's server-address setting points at it. */
    val backend: BackendServer by lazy { BackendServer.start() }

    fun useBackend(): BackendServer = backend.also { ApiService.BASE_URL = it.baseUrl() }

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            Thread.sleep(20)
        }
    }
}
