/*
 * Robolectric tests drive MainActivity through the protection lifecycle: the gates before a start,
 * starting and stopping the monitoring services, and switching everything off when membership
 * lapses. The shared helper object keeps the launched activity, its controller and every service
 * it builds. reset() can then stop the detector, destroy those services and clear the static
 * service state that would otherwise leak from one test into the next. A typical test logs in
 * through the real network client, launches MainActivity, and waits for its resume refresh to mark
 * the account unpaid. It then sets membership locally and clicks through the UI. Clicks run the
 * main looper before and after, and startedServices() drains the recorded start intents, so each
 * assertion sees only the intents sent since the previous drain.
 */
package com.OBRENEX.YSD.PDB

import android.app.Activity
import android.app.AppOpsManager
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService
import com.OBRENEX.YSD.PDB.service.HybridMonitoringService
import com.OBRENEX.YSD.PDB.service.ReliableMonitoringService
import com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** Shared by ProtectionFlowTest, MonitoringTest and RiskRecordsTest. */
internal object Protect {
    /**
     * A getter, so each access reads the application Robolectric created for the current test.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * main and controller hold the most recently launched MainActivity so reset() can call its
     * private stop method.
     */
    private var main: MainActivity? = null
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Every service controller built through service() is collected here so reset() can destroy
     * it.
     */
    private val services = mutableListOf<ServiceController<*>>()

    /** Registers a fresh account on the server stand-in and stores its token as LoginActivity does. */
    fun login() {
        TestSupport.useBackend()
        val token = AtomicReference<String>()
        // The phone number is 139 followed by the last eight decimal digits of nanoTime,
        // zero-padded. For example, nanoTime ending 12345 gives 13900012345, so each call
        // registers a new account. On failure the reference holds a failed text, so the wait still
        // ends and that text is what gets stored.
        ApiService.register("139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0'), "secret123") { r, e ->
            token.set(r?.token ?: "failed: $e")
        }
        // Ends once the callback has filled the reference, with either a real token or the failure
        // text.
        TestSupport.awaitMain { token.get() != null }
        // commit() writes synchronously, so a getUserToken call made right after already sees the
        // token.
        app.getSharedPreferences("user_prefs", 0).edit().putString("user_token", token.get()).commit()
    }

    /** Test-only membership: the server stand-in never grants one. */
    fun membership(vip: Boolean, trial: Boolean = false) = LoginActivity.updateMembershipInfo(
        app, vip, if (vip) "2099-01-01 00:00:00" else null, trial, if (trial) "2099-01-01 00:00:00" else null)

    /** Launches MainActivity; when logged in, waits until its resume refresh (unpaid) has replaced a sentinel. */
    fun main(): ActivityController<MainActivity> {
        // Read before launch, because only a logged-in launch triggers the server refresh that
        // main() waits for.
        val loggedIn = LoginActivity.getUserToken(app) != null
        // Marks the account paid first, so the wait below can only end after the refresh has
        // overwritten it with the server's unpaid answer.
        if (loggedIn) membership(true)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = c.get(); controller = c
        if (loggedIn) TestSupport.awaitMain { !LoginActivity.isUserVip(app) }
        // onCreate sends stop intents to the services; clearing them here means tests see only the
        // starts and stops that follow.
        shadowOf(app).clearStartedServices()   // onCreate's stop intents
        return c
    }

    /** Logged in, paid (after the refresh), usage access granted: MainActivity on the eavesdrop tab. */
    fun paidMain(): MainActivity {
        // Order matters: the login comes before main() so the activity sees a token.
        // membership(true) comes after it, because the resume refresh has just reset the account
        // to unpaid.
        login(); usageAccess(AppOpsManager.MODE_ALLOWED)
        val a = main().get(); membership(true); return a
    }

    /** Leaving and coming back: MainActivity's resume refresh asks the server again. */
    fun pauseResume() { controller!!.pause().resume() }

    /**
     * MODE_ALLOWED grants and MODE_IGNORED denies the usage-stats op for this app's own uid and
     * package.
     */
    fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /**
     * Runs every task already queued on the main looper without moving the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Also advances the looper clock, so work posted with a delay up to ms runs.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Idling before the click flushes pending layout and posts; idling after runs whatever the
     * click handler posted.
     */
    fun click(a: Activity, id: Int) { idle(); a.findViewById<View>(id).performClick(); idle() }
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Relies on statusContainer holding an ImageView at child 0 and the status TextView at child
     * 1.
     */
    fun statusText(a: Activity) = (a.findViewById<LinearLayout>(R.id.statusContainer).getChildAt(1) as TextView).text.toString()
    /**
     * Returns the resource id the icon's drawable was inflated from, for comparison with
     * mipmap(...).
     */
    fun statusIcon(a: Activity): Int =
        shadowOf((a.findViewById<LinearLayout>(R.id.statusContainer).getChildAt(0) as ImageView).drawable).createdFromResId
    /**
     * Looks up a mipmap id by name; getIdentifier returns 0 when no such resource exists.
     */
    fun mipmap(name: String) = app.resources.getIdentifier(name, "mipmap", app.packageName)

    /** The latest Dialogs.showConfirm dialog: its title, then a click on one of its buttons. */
    fun confirmTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString()
    /**
     * Defaults to the positive button and idles so the button's posted work completes.
     */
    fun confirmClick(id: Int = R.id.btnPositive) { ShadowDialog.getLatestDialog().findViewById<View>(id).performClick(); idle() }
    fun alert() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The !! fails the test if the latest AlertDialog has no title view.
     */
    fun alertTitle() = alert().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Pops the next recorded startActivity intent, so each call consumes one; null when none is
     * left.
     */
    fun nextActivity(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    /**
     * Returns all recorded service starts and then clears them, so a second call in a row returns
     * an empty list.
     */
    fun startedServices(): List<Intent> = shadowOf(app).allStartedServices.also { shadowOf(app).clearStartedServices() }

    /**
     * Builds the service, runs onCreate, and delivers the given intent with startId 1. It
     * registers the controller for reset() before returning the instance.
     */
    fun <T : Service> service(cls: Class<T>, intent: Intent): T =
        Robolectric.buildService(cls, intent).create().startCommand(0, 1).also { services += it }.get()
    /**
     * Only builds; the caller drives create/startCommand itself, for example to deliver no intent
     * at all.
     */
    fun <T : Service> service(cls: Class<T>): ServiceController<T> = Robolectric.buildService(cls).also { services += it }

    /**
     * Registers a fake package whose requested permissions are all marked granted.
     */
    fun install(pkg: String, uid: Int, system: Boolean = false, perms: List<String> = emptyList()) {
        val info = PackageInfo().apply {
            packageName = pkg
            requestedPermissions = perms.toTypedArray()
            requestedPermissionsFlags = IntArray(perms.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
            applicationInfo = ApplicationInfo().apply {
                // The label is the capitalised last package segment, e.g. com.example.recorder
                // gives Recorder.
                packageName = pkg; this.uid = uid; name = pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
                nonLocalizedLabel = name; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        // Maps the uid back to the package so uid-based lookups find it.
        shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    fun field(o: Any, name: String): Any? = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** Process-wide state of the services and the write throttle outlives a test; start each test clean. */
    fun reset() {
        // Calls MainActivity's private stopMonitoringServices by reflection on the last launched
        // activity, if any.
        main?.let { m -> MainActivity::class.java.getDeclaredMethod("stopMonitoringServices").apply { isAccessible = true }.invoke(m) }
        main = null
        // runCatching lets the remaining services be destroyed even if one destroy throws.
        services.forEach { runCatching { it.destroy() } }
        services.clear()
        // The services' static flags and lists live for the whole process, so they are reset by
        // hand.
        HybridMonitoringService.isMonitoring = false
        HybridMonitoringService.currentUsageList = mutableListOf()
        ReliableMonitoringService.isMonitoring = false
        ReliableMonitoringService.currentUsageList = mutableListOf()
        ReliableMonitoringService.resetMonitoringState()
        AccessibilityMonitorService.currentActiveApps.clear()
        (UsageHistoryRepository::class.java.getDeclaredField("LAST_WRITE_TS").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

/**
 * Each test starts MainActivity and checks protection switches through ProtectionManager, the
 * service start/stop intents, the static monitoring flags and private detector fields.
 */
@RunWith(RobolectricTestRunner::class)
class ProtectionFlowTest {
    /**
     * Reset runs both before and after each test, so a failing test cannot leave services or
     * detector state behind.
     */
    @Before fun clean() = Protect.reset()
    @After fun stop() = Protect.reset()

    /**
     * A getter, so every check constructs a fresh ProtectionManager over the current app state.
     */
    private val pm get() = com.OBRENEX.YSD.PDB.util.ProtectionManager(Protect.app)
    /**
     * Pairs each tab id with the redirect_tab value the login screen is expected to receive.
     */
    private val tabs = listOf(R.id.tab_qieting to "EAVESDROP", R.id.tab_tupian to "IMAGE", R.id.tab_tongxin to "COMMUNICATION")

    /** Job 1: login, membership (trial only for EAVESDROP/IMAGE) and usage access stand before a start. */
    @Test
    fun startIsGatedByLoginMembershipAndUsageAccess() {
        // No token yet, so main() skips the refresh wait.
        val out = Protect.main().get()
        for ((tab, name) in tabs) {
            // Logged out, the start button shows the login confirm. Confirming opens LoginActivity
            // with the tab's name, so the login can return to that tab.
            Protect.click(out, tab); Protect.click(out, R.id.btnStartProtection)
            assertEquals("需要登录", Protect.confirmTitle())
            Protect.confirmClick()
            val login = Protect.nextActivity(out)!!
            assertEquals(LoginActivity::class.java.name, login.component?.className)
            assertEquals(name, login.getStringExtra("redirect_tab"))
        }

        Protect.login()
        // main() has waited for the refresh, so the account is unpaid and each start goes to
        // VipActivity.
        val a = Protect.main().get()   // the server's answer: unpaid
        for ((tab, _) in tabs) {
            Protect.click(a, tab); Protect.click(a, R.id.btnStartProtection)
            assertEquals(VipActivity::class.java.name, Protect.nextActivity(a)?.component?.className)
        }
        assertFalse(pm.isAnyProtectionEnabled())

        // A trial without usage access: the dialog, the settings screen, and the start resumes on return.
        Protect.membership(false, trial = true)
        // Denies usage access so the trial start stops at the permission dialog instead of
        // enabling.
        Protect.usageAccess(AppOpsManager.MODE_IGNORED)
        Protect.click(a, R.id.tab_qieting); Protect.click(a, R.id.btnStartProtection)
        assertNull(Protect.nextActivity(a))
        assertEquals("需要使用情况访问权限", Protect.confirmTitle())
        Protect.confirmClick()
        // The settings screen is opened for a result, so the start can resume in the result
        // callback.
        val settings = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.action)
        assertEquals("package:${a.packageName}", settings.intent.dataString)
        assertFalse(pm.isProtectionEnabled(ProtectionType.EAVESDROP))
        Protect.usageAccess(AppOpsManager.MODE_ALLOWED)
        // Grants access before delivering the result, then idles 200 ms so any delayed start runs.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null)
        Protect.idleFor(200)
        assertTrue(pm.isProtectionEnabled(ProtectionType.EAVESDROP))

        Protect.click(a, R.id.tab_tupian); Protect.click(a, R.id.btnStartProtection)
        assertTrue(pm.isProtectionEnabled(ProtectionType.IMAGE))
        assertEquals("关闭影像保护", Protect.text(a, R.id.btnStartProtection))
        // A trial covers EAVESDROP and IMAGE but not COMMUNICATION, which still routes to
        // VipActivity.
        Protect.click(a, R.id.tab_tongxin); Protect.click(a, R.id.btnStartProtection)
        assertEquals(VipActivity::class.java.name, Protect.nextActivity(a)?.component?.className)
        assertFalse(pm.isProtectionEnabled(ProtectionType.COMMUNICATION))
    }

    /** Job 2: the first protection starts both foreground services and the standard detector. */
    @Test
    fun switchingOnStartsMonitoring() {
        val a = Protect.paidMain()
        Protect.click(a, R.id.btnStartProtection)
        assertTrue(pm.isProtectionEnabled(ProtectionType.EAVESDROP))
        assertEquals("关闭窃听保护", Protect.text(a, R.id.btnStartProtection))
        // Taken from the shared recording, so the expected order is the hybrid start followed by
        // the reliable start.
        val started = Protect.startedServices()
        assertEquals(listOf(HybridMonitoringService.ACTION_START_MONITORING, ReliableMonitoringService.ACTION_START_MONITORING),
            started.map { it.action })
        assertEquals(listOf(HybridMonitoringService::class.java.name, ReliableMonitoringService::class.java.name),
            started.map { it.component?.className })
        assertTrue(HybridMonitoringService.isMonitoring && ReliableMonitoringService.isMonitoring)
        // Reads the private detectionJob of the activity's standardDetector to check that the
        // detector coroutine is running.
        assertTrue((Protect.field(Protect.field(a, "standardDetector")!!, "detectionJob") as kotlinx.coroutines.Job).isActive)
        assertNull(Protect.field(a, "accessibilityDetector"))

        // The services are built from the intents MainActivity actually sent, so they receive the
        // real start actions.
        for (svc in listOf(Protect.service(HybridMonitoringService::class.java, started[0]),
                           Protect.service(ReliableMonitoringService::class.java, started[1]))) {
            val n = shadowOf(svc).lastForegroundNotification
            // Both services are expected to share notification id 1006 and the same channel.
            assertEquals(1006, shadowOf(svc).lastForegroundNotificationId)
            assertEquals("正在保护手机隐私", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("HybridMonitoringChannelV2", n.channelId)
        }

        // A second protection only records its switch.
        Protect.click(a, R.id.tab_tupian); Protect.click(a, R.id.btnStartProtection)
        assertEquals("关闭影像保护", Protect.text(a, R.id.btnStartProtection))
        assertTrue(Protect.startedServices().isEmpty())

        // Starting the sole enabled type again leaves one detector running, not two.
        Protect.click(a, R.id.btnStartProtection)
        val first = Protect.field(a, "standardDetector")!!
        a.startMonitoring(ProtectionType.EAVESDROP)
        // The first detector's job is nulled after the restart, showing it was stopped rather than
        // left running beside a new one.
        assertNull(Protect.field(first, "detectionJob"))

        // A sticky restart (no intent) resumes monitoring in both services.
        HybridMonitoringService.isMonitoring = false; ReliableMonitoringService.isMonitoring = false
        // No intent is passed, so startCommand receives a null intent, as after a sticky restart.
        val hybrid = Protect.service(HybridMonitoringService::class.java).create().startCommand(0, 1).get()
        val reliable = Protect.service(ReliableMonitoringService::class.java).create().startCommand(0, 1).get()
        assertTrue(HybridMonitoringService.isMonitoring && ReliableMonitoringService.isMonitoring)
        assertNotNull(Protect.field(hybrid, "pollingRunnable")); assertNotNull(Protect.field(reliable, "checkRunnable"))
    }

    /** Job 3: switching off the last protection stops every service (§6a: Reliable included) and the detector. */
    @Test
    fun switchingOffTheLastProtectionStopsMonitoring() {
        val a = Protect.paidMain()
        Protect.click(a, R.id.btnStartProtection)
        Protect.click(a, R.id.tab_tupian); Protect.click(a, R.id.btnStartProtection)
        // Destructuring needs at least two recorded intents: hybrid first, then reliable.
        val (h, r) = Protect.startedServices()
        val hybrid = Protect.service(HybridMonitoringService::class.java, h)
        val reliable = Protect.service(ReliableMonitoringService::class.java, r)

        // The IMAGE tab is still selected, so this click turns IMAGE off while EAVESDROP stays on.
        Protect.click(a, R.id.btnStartProtection)   // IMAGE off, EAVESDROP still on
        assertEquals("开启影像保护", Protect.text(a, R.id.btnStartProtection))
        assertTrue(Protect.startedServices().isEmpty())
        val detector = Protect.field(a, "standardDetector")!!

        Protect.click(a, R.id.tab_qieting); Protect.click(a, R.id.btnStartProtection)
        assertEquals("开启窃听保护", Protect.text(a, R.id.btnStartProtection))
        assertFalse(pm.isAnyProtectionEnabled())
        val stops = Protect.startedServices()
        assertEquals(listOf(HybridMonitoringService.ACTION_STOP_MONITORING, ReliableMonitoringService.ACTION_STOP_MONITORING),
            stops.map { it.action })
        assertFalse(HybridMonitoringService.isMonitoring || ReliableMonitoringService.isMonitoring)
        assertNull(Protect.field(a, "standardDetector"))
        assertNull(Protect.field(detector, "detectionJob"))
        // Stop intents are delivered by hand with startIds 2 and 3, because id 1 went to the start
        // command.
        hybrid.onStartCommand(stops[0], 0, 2)
        reliable.onStartCommand(stops[1], 0, 3)
        assertTrue(shadowOf(hybrid).isStoppedBySelf && shadowOf(hybrid).isForegroundStopped)
        assertTrue(shadowOf(reliable).isStoppedBySelf && shadowOf(reliable).isForegroundStopped)
        assertTrue(shadowOf(reliable).notificationShouldRemoved)
        // Reads the app-ops service's private watcher map; empty means no app-op watcher remains
        // registered.
        assertTrue((Protect.field(hybrid.getSystemService(AppOpsManager::class.java), "mActiveWatchers") as Map<*, *>).isEmpty())
    }

    /** Job 7: a lapsed membership found by the service check or by a resume refresh switches everything off. */
    @Test
    fun membershipLapseStopsAllProtection() {
        val a = Protect.paidMain()
        Protect.click(a, R.id.btnStartProtection)
        // Lapsing before the service is built means its first membership check, run at idle, finds
        // no membership.
        Protect.membership(false)   // lapses before the service's check
        val hybrid = Protect.service(HybridMonitoringService::class.java, Protect.startedServices()[0])
        Protect.idle()
        assertTrue(shadowOf(hybrid).isStoppedBySelf)
        assertTrue(shadowOf(Protect.app).broadcastIntents.any { it.action == "com.OBRENEX.YSD.PDB.VIP_EXPIRED" })
        // Right after the broadcast the switch is still stored; the activity's switch-off only
        // shows after the clock advances 600 ms.
        assertTrue(pm.isProtectionEnabled(ProtectionType.EAVESDROP))
        Protect.idleFor(600)
        assertFalse(pm.isAnyProtectionEnabled())
        assertEquals("开启窃听保护", Protect.text(a, R.id.btnStartProtection))
        assertEquals(listOf(HybridMonitoringService.ACTION_STOP_MONITORING, ReliableMonitoringService.ACTION_STOP_MONITORING),
            Protect.startedServices().map { it.action })
        assertNull(Protect.field(a, "standardDetector"))
        assertEquals("VIP已过期", Protect.alertTitle())
        // The alert's positive button leads to VipActivity.
        Protect.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); Protect.idle()
        assertEquals(VipActivity::class.java.name, Protect.nextActivity(a)?.component?.className)

        // Paid again and monitoring; the next resume asks the server, which says unpaid.
        Protect.membership(true)
        Protect.click(a, R.id.btnStartProtection)
        assertTrue(HybridMonitoringService.isMonitoring)
        // The resume refresh asks the server, which reports unpaid, so everything is switched off
        // again and the alert reappears.
        Protect.pauseResume()
        TestSupport.awaitMain { !pm.isAnyProtectionEnabled() }
        assertFalse(HybridMonitoringService.isMonitoring || ReliableMonitoringService.isMonitoring)
        assertTrue(Protect.alert().isShowing)
        assertEquals("VIP已过期", Protect.alertTitle())
    }
}
