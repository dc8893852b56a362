package com.OBRENEX.YSD.PDB.fragment

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.Process
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.TestSupport
import com.OBRENEX.YSD.PDB.VipActivity
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType.PEEPING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * The 偷窥 tab through MainActivity. Robolectric's CameraManager/CameraDevice shadows stand in for
 * the camera; which camera is open is read from what the shadows record (see [openCameraIds]), so
 * a device the fragment forgot to close still counts as open.
 */
@RunWith(RobolectricTestRunner::class)
class ToukuiProtectionFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A far-off expiry, so a membership set through setMembership stays active for the whole run.
     */
    private val future = "2099-12-31 23:59:59"

    /** Camera ids in the order given: "0", "1", … with the given lens facings. */
    private fun addCameras(vararg facings: Int) {
        val manager = app.getSystemService(CameraManager::class.java)
        // The index becomes the camera id, so addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        // makes "0" the back lens and "1" the front lens, which is what the expected ids below
        // rely on.
        facings.forEachIndexed { i, facing ->
            val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(manager).addCamera("$i", cc)
        }
    }

    /**
     * Ids of the devices opened through CameraManager and not closed since. ShadowCameraManager keeps
     * every device it created (createdCameras) and ShadowCameraDeviceImpl its closed flag; Robolectric
     * offers no public getter for either, hence the reflection.
     */
    private fun openCameraIds(): List<String> =
        ReflectionHelpers.getStaticField<Set<CameraDevice>>(ShadowCameraManager::class.java, "createdCameras")
            .filterNot { ReflectionHelpers.getField<Boolean>(Shadow.extract(it), "closed") }
            .map { it.id }

    /**
     * Runs the tasks queued on the main looper, so work posted by a click or broadcast has
     * happened before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets the usage-stats app-op to MODE_ALLOWED for this app's uid, the usage-access gate that
     * protection start checks.
     */
    private fun allowUsageAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)

    /**
     * A false flag is stored with a null expiry, a true one with the far-off date.
     */
    private fun setMembership(vip: Boolean, trial: Boolean) =
        LoginActivity.updateMembershipInfo(app, vip, if (vip) future else null, trial, if (trial) future else null)

    /**
     * Starts MainActivity, logged in with an account of the stand-in if [login]. MainActivity's own
     * membership refresh (the stand-in answers unpaid) is awaited, so the membership the test sets
     * afterwards is not overwritten.
     */
    private fun startMain(login: Boolean = true): MainActivity {
        if (login) {
            TestSupport.useBackend()
            val token = AtomicReference<String?>()
            val phone = "1" + (System.nanoTime() % 10_000_000_000L).toString().padStart(10, '0')
            // Both outcomes set the reference, so the wait below ends either way, and the assert
            // then shows the error text as its message.
            ApiService.register(phone, "secret123") { r, e -> token.set(r?.token ?: "error: $e") }
            TestSupport.awaitMain { token.get() != null }
            assertFalse(token.get(), token.get()!!.startsWith("error:"))
            // commit writes synchronously, so the token is stored before MainActivity is built and
            // reads it.
            app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_token", token.get()).commit()
            setMembership(vip = true, trial = false) // marker, cleared by the refresh
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (login) TestSupport.awaitMain { !LoginActivity.isUserVip(app) }
        activity.findViewById<View>(R.id.tab_toukui).performClick()
        // Lets the posted fragment switch run, so fragment() finds the tab's fragment in the
        // container.
        idle()
        return activity
    }

    /** Logged in, paid VIP, usage access: the gates of startMonitoring(PEEPING) all pass. */
    private fun startMainReady(): MainActivity = startMain().also {
        // Set after startMain, so MainActivity's membership refresh has already written its unpaid
        // answer and cannot undo this.
        setMembership(vip = true, trial = false)
        allowUsageAccess()
    }

    private fun MainActivity.fragment() =
        supportFragmentManager.findFragmentById(R.id.fragment_container) as ToukuiProtectionFragment

    private fun MainActivity.view(id: Int): View = fragment().requireView().findViewById(id)
    private fun MainActivity.text(id: Int) = (view(id) as TextView).text.toString()
    private fun MainActivity.click(id: Int) { view(id).performClick(); idle() }
    private fun MainActivity.peeping() = protectionManager.isProtectionEnabled(PEEPING)
    private fun MainActivity.statusText() =
        ((view(R.id.statusContainer) as android.view.ViewGroup).getChildAt(1) as TextView).text.toString()

    private fun MainActivity.assertCamera(visible: Boolean, status: String) {
        assertEquals(if (visible) View.VISIBLE else View.GONE, view(R.id.cameraPreviewCard).visibility)
        assertEquals(status, text(R.id.cameraStatusText))
    }

    /** Starts protection with CAMERA already granted; the front lens ("1") opens. */
    private fun startWithCamera(): MainActivity {
        // Granted before the click, so start opens a camera at once instead of requesting the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return startMainReady().apply {
            click(R.id.btnStartProtection)
            // "1" is the front lens only when the test has added cameras as (back, front) before
            // calling this.
            assertEquals(listOf("1"), openCameraIds())
        }
    }

    @Test
    fun tabShowsFragmentWithStatusAndStartButtonAndHighlightsTab() {
        val activity = startMain(login = false)

        activity.fragment() // the container holds ToukuiProtectionFragment
        assertEquals("偷窥保护", activity.text(R.id.titleText))
        assertEquals("当前状态:保护未开启", activity.statusText())
        assertEquals("开启偷窥保护", activity.text(R.id.btnStartProtection))
        activity.assertCamera(visible = false, status = "相机未开启")

        fun tab(id: Int) = activity.findViewById<android.view.ViewGroup>(id)
        val toukui = tab(R.id.tab_toukui)
        val qieting = tab(R.id.tab_qieting)
        // createdFromResId tells which mipmap the icon was inflated from. The selected tab shows
        // the blue icon and accent text, the other the white icon and the unselected colour.
        assertEquals(R.mipmap.ic_toukui_lanse, shadowOf((toukui.getChildAt(0) as ImageView).drawable).createdFromResId)
        assertEquals(1.0f, toukui.getChildAt(0).alpha)
        assertEquals(activity.getColor(R.color.tech_accent), (toukui.getChildAt(1) as TextView).currentTextColor)
        assertEquals(R.mipmap.ic_maike_baise, shadowOf((qieting.getChildAt(0) as ImageView).drawable).createdFromResId)
        assertEquals(activity.getColor(R.color.navigation_unselected), (qieting.getChildAt(1) as TextView).currentTextColor)
    }

    @Test
    fun startIsHeldByLoginVipOnlyAndUsageAccessGates() {
        // A camera and the permission are ready, so if any gate let start through, a device would
        // open and the empty-list check at the end would fail.
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        // Logged out: the login prompt.
        val loggedOut = startMain(login = false)
        loggedOut.click(R.id.btnStartProtection)
        assertEquals("需要登录", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString())
        assertFalse(loggedOut.peeping())

        // Logged in with an active trial: PEEPING is VIP only, so VipActivity opens.
        val activity = startMain()
        setMembership(vip = false, trial = true)
        allowUsageAccess()
        activity.click(R.id.btnStartProtection)
        // The VIP screen is recorded as the next started activity instead of protection starting.
        assertEquals(VipActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(activity.peeping())

        // VIP without usage access: the usage-access dialog.
        setMembership(vip = true, trial = false)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        activity.click(R.id.btnStartProtection)
        assertEquals("需要使用情况访问权限",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString())

        // In no case did protection or the camera start.
        assertFalse(activity.peeping())
        assertEquals("开启偷窥保护", activity.text(R.id.btnStartProtection))
        assertEquals(emptyList<String>(), openCameraIds())
        activity.assertCamera(visible = false, status = "相机未开启")
    }

    @Test
    fun startAsksForCameraThenOpensFrontPreview() {
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        val activity = startMainReady()
        // A texture for the preview session, as the window would create once the card is drawn.
        (activity.view(R.id.cameraPreview) as TextureView).setSurfaceTexture(SurfaceTexture(0))

        activity.click(R.id.btnStartProtection)
        assertTrue(activity.peeping())
        assertEquals("关闭偷窥保护", activity.text(R.id.btnStartProtection))
        assertEquals("当前状态:保护已开启", activity.statusText())
        // Protection is already on at this point while the permission request is pending, and no
        // camera is opened until it is answered.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(emptyList<String>(), openCameraIds())

        // Robolectric does not answer the request itself. The permission is granted first so that
        // a permission check made while handling the result agrees with the GRANTED result passed
        // in.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()

        assertEquals(listOf("1"), openCameraIds()) // front lens first
        activity.assertCamera(visible = true, status = "相机预览中")
        // A null latest toast means no toast at all was shown during the test.
        assertNull(ShadowToast.getTextOfLatestToast()) // no "相机预览失败"
    }

    @Test
    fun switchCameraMovesPreviewBetweenLensesAndSaysSoWithOneLens() {
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        val activity = startWithCamera()

        activity.click(R.id.btnSwitchCamera)
        assertEquals(listOf("0"), openCameraIds())
        assertEquals("已切换到后置摄像头", ShadowToast.getTextOfLatestToast())
        activity.assertCamera(visible = true, status = "相机预览中")

        activity.click(R.id.btnSwitchCamera)
        assertEquals(listOf("1"), openCameraIds())
        assertEquals("已切换到前置摄像头", ShadowToast.getTextOfLatestToast())

        // With only one lens left the preview stays where it is.
        shadowOf(app.getSystemService(CameraManager::class.java)).removeCamera("0")
        activity.click(R.id.btnSwitchCamera)
        assertEquals("只有一个摄像头", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("1"), openCameraIds())
    }

    @Test
    fun closeCameraReleasesItAndLeavingTheTabReleasesItToo() {
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        val activity = startWithCamera()

        activity.click(R.id.btnCloseCamera)
        assertEquals(emptyList<String>(), openCameraIds())
        activity.assertCamera(visible = false, status = "相机未开启")
        assertTrue(activity.peeping()) // only the camera closed

        // Stop and start again to reopen, then leave for the 窃听 tab.
        activity.click(R.id.btnStartProtection)
        activity.click(R.id.btnStartProtection)
        assertEquals(listOf("1"), openCameraIds())
        // Switching to the 窃听 tab replaces this fragment, and its camera must be closed by then.
        activity.findViewById<View>(R.id.tab_qieting).performClick()
        idle()
        assertEquals(emptyList<String>(), openCameraIds())
    }

    @Test
    fun stopClosesCameraAndStoresStateLikeSiblingsAndExpiryClosesItToo() {
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        val prefs = app.getSharedPreferences("toukui_protection_prefs", Context.MODE_PRIVATE)
        // Stored as true beforehand, and read back below with true as the default, so only a
        // stored false written by the stop passes.
        prefs.edit().putBoolean("protection_enabled", true).commit()
        val activity = startWithCamera()

        activity.click(R.id.btnStartProtection)
        assertFalse(activity.peeping())
        assertEquals("开启偷窥保护", activity.text(R.id.btnStartProtection))
        assertEquals("当前状态:保护未开启", activity.statusText())
        assertEquals(emptyList<String>(), openCameraIds())
        activity.assertCamera(visible = false, status = "相机未开启")
        assertFalse(prefs.getBoolean("protection_enabled", true))

        // Switched off by MainActivity on membership expiry (the monitoring service's broadcast).
        activity.click(R.id.btnStartProtection)
        assertEquals(listOf("1"), openCameraIds())
        // setPackage limits the broadcast to this app. idleFor then advances the main looper clock
        // by one second, so work delayed by up to that long has run too.
        app.sendBroadcast(Intent("com.OBRENEX.YSD.PDB.VIP_EXPIRED").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(activity.peeping())
        assertEquals(emptyList<String>(), openCameraIds())
        activity.assertCamera(visible = false, status = "相机未开启")
        assertEquals("开启偷窥保护", activity.text(R.id.btnStartProtection))
    }

    @Test
    fun deniedCameraKeepsPreviewClosedAndSaysWhy() {
        addCameras(LENS_FACING_BACK, LENS_FACING_FRONT)
        val activity = startMainReady()
        activity.click(R.id.btnStartProtection)
        val request = shadowOf(activity).lastRequestedPermission

        // Denied without granting the permission in the shadow, so a later permission check still
        // finds it missing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals(emptyList<String>(), openCameraIds())
        activity.assertCamera(visible = false, status = "未获得相机权限")

        // A later refresh (the monitoring broadcast) neither asks again nor hides the reason.
        app.sendBroadcast(Intent("com.OBRENEX.YSD.PDB.UPDATE_USAGE").setPackage(app.packageName))
        idle()
        assertSame(request, shadowOf(activity).lastRequestedPermission)
        activity.assertCamera(visible = false, status = "未获得相机权限")
        // A denied camera leaves protection itself on. Only the preview stays closed.
        assertTrue(activity.peeping())
    }
}
