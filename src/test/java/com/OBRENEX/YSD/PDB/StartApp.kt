package com.OBRENEX.YSD.PDB

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.OBRENEX.YSD.PDB.network.ApiService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.backend.BackendServer
import java.io.File

/**
 * The start: plays the host's part. Starts the server stand-in, points the app at it, launches
 * WelcomeActivity and saves what the screen and its dialog show under target/. Asserts nothing.
 * Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = BackendServer.start()
        ApiService.BASE_URL = server.baseUrl()
        try {
            val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
            save(activity.window.decorView, "start-screen.png")
            ShadowDialog.getLatestDialog()?.window?.decorView?.let { save(it, "start-dialog.png") }
            println("Showing: ${activity.javaClass.simpleName}, server stand-in at ${server.baseUrl()}")
        } finally {
            server.stop()
        }
    }

    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/$name")
    }
}
