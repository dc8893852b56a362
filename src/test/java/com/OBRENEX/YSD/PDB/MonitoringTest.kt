/*
 * Exercises permission-use monitoring under Robolectric. Tests install apps through Protect and
 * feed usage through UsageStatsManager events, AppOps access times from ShadowRecentOps, audio
 * recording configurations and accessibility events. They then read the stored timeline from
 * UsageHistoryRepository and the main screen's status row. The services' usage lists are reached
 * through the classes themselves and shared, so Protect.reset brackets every test and the shared
 * access map is cleared before each one. Rows are reduced to "package type bg=flag risk" strings,
 * so one set comparison checks the stored type, the background flag and the stored risk together.
 */
package com.OBRENEX.YSD.PDB

import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.view.accessibility.AccessibilityEvent
import com.OBRENEX.YSD.PDB.alerts.RiskAlertNotifier
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.RiskLevel
import com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService
import com.OBRENEX.YSD.PDB.service.HybridMonitoringService
import com.OBRENEX.YSD.PDB.service.ReliableMonitoringService
import com.OBRENEX.YSD.PDB.util.RiskManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppOpsManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** AppOps with the access times a test sets; Robolectric's own report a fixed time in 1970. */
@Implements(AppOpsManager::class)
class ShadowRecentOps : ShadowAppOpsManager() {
    /**
     * Only the fields the app reads: op name and last foreground and background access times.
     */
    class Op(val opStr: String, val lastAccessForegroundTime: Long, val lastAccessBackgroundTime: Long)
    class Pkg(val packageName: String, val ops: List<Op>)
    /**
     * Kept in the companion so the shadow instance the system service uses sees what a test put
     * here; clean() empties it.
     */
    companion object { val accessed = mutableMapOf<String, MutableList<Op>>() }

    /**
     * Builds one Pkg per package in accessed, keeping only the ops named in the request; a package
     * with no matching op still appears, with an empty list.
     */
    @Implementation @Suppress("UNCHECKED_CAST")
    override fun getPackagesForOps(ops: Array<String>?): List<AppOpsManager.PackageOps> =
        accessed.map { (pkg, list) -> Pkg(pkg, list.filter { it.opStr in ops!! }) } as List<AppOpsManager.PackageOps>
}

/**
 * Registers ShadowRecentOps so AppOpsManager queries read the times set by access().
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRecentOps::class])
class MonitoringTest {
    /**
     * Starts each test with Protect reset and no recorded AppOps access.
     */
    @Before fun clean() { Protect.reset(); ShadowRecentOps.accessed.clear() }
    @After fun stop() = Protect.reset()

    /**
     * A new repository over Protect.app on each use.
     */
    private val repo get() = UsageHistoryRepository(Protect.app)
    private val now get() = System.currentTimeMillis()
    private fun usageEvent(pkg: String, at: Long, type: Int) =
        shadowOf(Protect.app.getSystemService(UsageStatsManager::class.java)).addEvent(pkg, at, type)
    /**
     * fg and bg default to 0, so a call sets only the time it names.
     */
    private fun access(pkg: String, op: String, fg: Long = 0, bg: Long = 0) { ShadowRecentOps.accessed.getOrPut(pkg) { mutableListOf() }.add(ShadowRecentOps.Op(op, fg, bg)) }
    /**
     * setPackage limits the broadcast to this app; Protect.idle lets its receivers run before the
     * checks.
     */
    private fun broadcastUsage() { Protect.app.sendBroadcast(Intent("com.OBRENEX.YSD.PDB.UPDATE_USAGE").setPackage(Protect.app.packageName)); Protect.idle() }
    /**
     * Called with no types, it reads every DeviceType.
     */
    private fun rows(vararg types: DeviceType) = repo.getTimelineRecords(types.toList().ifEmpty { DeviceType.values().toList() })
        .map { "${it.packageName} ${it.deviceType} bg=${it.isBackground} ${it.riskLevel}" }.toSet()
    /**
     * Builds AudioRecordingConfiguration through its hidden constructor by reflection; uid and pkg
     * tie the recording to the installed app.
     */
    private fun recording(uid: Int, pkg: String): AudioRecordingConfiguration {
        val f = AudioFormat.Builder().build()
        return ReflectionHelpers.callConstructor(AudioRecordingConfiguration::class.java, from(Int::class.java, uid),
            from(Int::class.java, 1), from(Int::class.java, 1), from(AudioFormat::class.java, f),
            from(AudioFormat::class.java, f), from(Int::class.java, -1), from(String::class.java, pkg))
    }

    /** Job 4: with monitoring on, a recording app is stored with type, flag and risk; UPDATE_USAGE refreshes the tab. */
    @Test
    fun detectedUseIsRecordedAndRefreshesTheTab() {
        val a = Protect.paidMain()
        Protect.click(a, R.id.btnStartProtection)
        // Takes the second started service intent as ReliableMonitoringService's and creates that
        // service from it.
        val reliable = Protect.service(ReliableMonitoringService::class.java, Protect.startedServices()[1])
        val pkg = "com.example.recorder"
        Protect.install(pkg, 10123, perms = listOf(android.Manifest.permission.CAMERA))   // granted but never used: only the live recording gives it away
        usageEvent(pkg, now - 120_000, UsageEvents.Event.ACTIVITY_RESUMED)   // opened two minutes ago, then left
        usageEvent(pkg, now - 110_000, UsageEvents.Event.ACTIVITY_PAUSED)
        // An earlier pass stored its background microphone use (§6b: background rows are kept).
        assertTrue(repo.forceStableWrite(pkg, "Recorder", DeviceType.MICROPHONE, isBackground = true))
        // The stored background row is LOW, while the status row still reads SAFE.
        assertEquals(setOf("$pkg MICROPHONE bg=true LOW"), rows())
        assertEquals(RiskLevel.SAFE.statusText, Protect.statusText(a))

        // Marks uid 10123 as recording now, which the service's passes pick up.
        shadowOf(reliable.getSystemService(AudioManager::class.java)).setActiveRecordingConfigurations(listOf(recording(10123, pkg)), true)
        Protect.idleFor(1_100)   // two or more passes
        // The live recording adds a bg=false SAFE row beside the earlier background one; the two
        // flags are stored as separate rows.
        assertEquals(setOf("$pkg MICROPHONE bg=true LOW", "$pkg MICROPHONE bg=false SAFE"), rows())
        assertTrue(ReliableMonitoringService.currentUsageList.single().let { it.packageName == pkg && it.isUsingMicrophone && !it.isUsingCamera && !it.isUsingGallery })
        assertEquals(1, ReliableMonitoringService.getAllUsageHistory().count { it.packageName == pkg })   // once per cooldown, not every pass
        // With the app in the live list and its background row stored, the status rises to LOW.
        assertEquals(RiskLevel.LOW_RISK.statusText, Protect.statusText(a))
    }

    /** Job 5: the status row follows RiskManager's level, with its di_* icon; the eavesdrop tab counts microphone apps. */
    @Test
    fun statusRowShowsTheRiskLevel() {
        val a = Protect.paidMain()
        // Checks both the status text and the status icon against the expected level.
        fun shows(level: RiskLevel, text: String = level.statusText) {
            assertEquals(text, Protect.statusText(a)); assertEquals(Protect.mipmap(level.iconRes), Protect.statusIcon(a))
        }
        shows(RiskLevel.NOT_PROTECTED)
        Protect.click(a, R.id.btnStartProtection)
        shows(RiskLevel.SAFE)

        val pkg = "com.example.voice"
        Protect.install(pkg, 10201)
        // Puts the app straight into the live list and the history, so one broadcast is enough to
        // recompute the level.
        ReliableMonitoringService.currentUsageList.add(AppUsage(pkg, "Voice", isUsingMicrophone = true, lastActiveTime = now))
        repo.forceStableWrite(pkg, "Voice", DeviceType.MICROPHONE, isBackground = true)
        broadcastUsage()
        shows(RiskLevel.LOW_RISK)
        repo.forceStableWrite(pkg, "Voice", DeviceType.LOCATION, isBackground = true)
        broadcastUsage()
        // A second background type, LOCATION, on the same package raises the level to MEDIUM_HIGH.
        shows(RiskLevel.MEDIUM_HIGH_RISK)

        // Two microphone apps and one camera app in HybridMonitoringService's list; the text
        // counts 2, so the camera app is not counted.
        HybridMonitoringService.currentUsageList = mutableListOf(AppUsage("com.example.b", "B", isUsingMicrophone = true, lastActiveTime = now),
            AppUsage("com.example.c", "C", isUsingMicrophone = true, lastActiveTime = now), AppUsage("com.example.d", "D", isUsingCamera = true, lastActiveTime = now))
        broadcastUsage()
        shows(RiskLevel.MEDIUM_HIGH_RISK, "检测到 2 个应用使用麦克风")

        HybridMonitoringService.currentUsageList = mutableListOf()
        usageEvent(pkg, now, UsageEvents.Event.MOVE_TO_FOREGROUND)   // the user opens it: foreground use is safe
        broadcastUsage()
        shows(RiskLevel.SAFE)
    }

    /** Job 6: the accessibility service's connection swaps the detector, and its window events feed detection. */
    @Test
    fun accessibilityServiceFeedsDetection() {
        val a = Protect.paidMain()
        Protect.click(a, R.id.btnStartProtection)
        // Kept so that after the switch the test can check that this detector's job was cleared.
        val standard = Protect.field(a, "standardDetector")!!
        val pkg = "com.example.chat"
        Protect.install(pkg, 10301)
        access(pkg, AppOpsManager.OPSTR_RECORD_AUDIO, bg = now)   // every op is allowed; only the microphone was used

        val svc = Protect.service(AccessibilityMonitorService::class.java).create().get()
        // onServiceConnected is protected, so it is called by reflection.
        AccessibilityMonitorService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        Protect.idle()
        assertTrue(shadowOf(Protect.app).broadcastIntents.any { it.action == "com.OBRENEX.YSD.PDB.A11Y_CONNECTED" })
        // After the connection, the activity has dropped the standard detector, that detector's
        // detectionJob is null, and an accessibility detector exists.
        assertNull(Protect.field(a, "standardDetector"))
        assertNull(Protect.field(standard, "detectionJob"))
        assertNotNull(Protect.field(a, "accessibilityDetector"))

        // A window change for pkg, which used only the microphone in the background, yields one
        // background MICROPHONE row.
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        assertEquals(setOf("$pkg MICROPHONE bg=true LOW"), rows())
        assertTrue(AccessibilityMonitorService.currentActiveApps.getValue(pkg).let { it.isUsingMicrophone && !it.isUsingSMS })
        // Zeroed so that any write from the next event would set it again; staying 0 shows no
        // write happened.
        AccessibilityMonitorService.lastWriteAt = 0
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg })
        assertEquals(0L, AccessibilityMonitorService.lastWriteAt)   // the same use is not written again
        // ReliableMonitoringService takes the service's apps while it runs.
        Protect.service(ReliableMonitoringService::class.java, Protect.startedServices()[1]); Protect.idle()
        assertEquals(listOf(pkg), ReliableMonitoringService.currentUsageList.map { it.packageName })

        // Started while the service runs, monitoring picks the accessibility detector at once.
        Protect.click(a, R.id.btnStartProtection); Protect.click(a, R.id.btnStartProtection)
        assertNull(Protect.field(a, "standardDetector"))
        assertNotNull(Protect.field(a, "accessibilityDetector"))
    }

    /** Job 4, standard detector: a while-in-use grant in use is recorded, as foreground while its app stays in front. */
    @Test
    fun standardDetectorRecordsUseOfAnAppStillInFront() {
        val a = Protect.paidMain()
        val pkg = "com.example.maps"
        Protect.install(pkg, 10501, perms = listOf(android.Manifest.permission.ACCESS_FINE_LOCATION))
        // MODE_FOREGROUND makes the location grant while-in-use.
        shadowOf(Protect.app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_FINE_LOCATION, 10501, pkg, AppOpsManager.MODE_FOREGROUND)
        usageEvent(pkg, now - 10_000, UsageEvents.Event.ACTIVITY_RESUMED)   // in front for ten seconds
        access(pkg, AppOpsManager.OPSTR_FINE_LOCATION, fg = now)
        Protect.click(a, R.id.btnStartProtection)
        TestSupport.awaitMain { rows().isNotEmpty() }
        // Resumed ten seconds ago with no pause, the app is in front, so its location use is
        // stored as foreground and SAFE.
        assertEquals(setOf("$pkg LOCATION bg=false SAFE"), rows())
    }

    /** Job 10: a high-risk alert reaches RiskAlertReceiver, which posts on its own channel; lower levels post nothing. */
    @Test
    fun riskAlertPostsANotification() {
        val nm = shadowOf(Protect.app.getSystemService(NotificationManager::class.java))
        // A medium level posts nothing; the next call leaves riskLevel at its default, and the
        // single notification below shows that it posts.
        RiskAlertNotifier.sendRiskAlert(Protect.app, "t", "m", riskLevel = "medium"); Protect.idle()
        assertTrue(nm.allNotifications.isEmpty())
        RiskAlertNotifier.sendRiskAlert(Protect.app, "X 在后台使用相机", "m", packageName = "com.example.x", appName = "X"); Protect.idle()
        val n = nm.allNotifications.single()
        assertEquals("risk_alerts_v2", n.channelId)
        assertEquals("X 在后台使用相机", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("m", n.extras.getString(Notification.EXTRA_TEXT))
        // The channel is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, Protect.app.getSystemService(NotificationManager::class.java).getNotificationChannel("risk_alerts_v2").importance)
    }

    /** RiskManager: system and whitelisted apps, the 60-second window, type filters and foreground use. */
    @Test
    fun riskManagerLevelsAndFilters() {
        // Puts only app in the live list and asks a fresh RiskManager for the level of type.
        fun level(type: String, app: AppUsage): RiskLevel {
            ReliableMonitoringService.currentUsageList = mutableListOf(app)
            return RiskManager(Protect.app).getCurrentRiskLevel(type)
        }
        // age moves lastActiveTime into the past, in milliseconds.
        fun camera(pkg: String, age: Long = 0) = AppUsage(pkg, pkg, isUsingCamera = true, lastActiveTime = now - age)
        Protect.install("com.example.cam", 10401)
        Protect.install("com.example.sysapp", 10402, system = true)
        val apps = listOf("com.example.cam", "com.example.sysapp", "com.android.phone.helper", "com.tencent.mm")
        // Background CAMERA rows for all four apps, so each SAFE result below comes from a filter,
        // not from a missing row.
        apps.forEach { repo.forceStableWrite(it, it, DeviceType.CAMERA, isBackground = true) }

        // A single foreground permission already gives HIGH_RISK in calculateRiskLevel.
        assertEquals(RiskLevel.HIGH_RISK, RiskLevel.calculateRiskLevel(0, foregroundPermissionCount = 1))
        // With false as the second argument the level is NOT_PROTECTED, whatever the rows say.
        assertEquals(RiskLevel.NOT_PROTECTED, RiskManager(Protect.app).getCurrentRiskLevel("image", false))
        assertEquals(RiskLevel.SAFE, RiskManager(Protect.app).getCurrentRiskLevel("image"))
        assertEquals(RiskLevel.LOW_RISK, level("image", camera("com.example.cam")))
        assertEquals(RiskLevel.LOW_RISK, level("all", camera("com.example.cam")))
        // 59 s old still counts and 61 s old does not, so live use must fall within 60 seconds.
        assertEquals(RiskLevel.LOW_RISK, level("image", camera("com.example.cam", 59_000)))
        assertEquals(RiskLevel.SAFE, level("image", camera("com.example.cam", 61_000)))
        // A camera app does not raise the microphone or communication levels.
        assertEquals(RiskLevel.SAFE, level("microphone", camera("com.example.cam")))
        assertEquals(RiskLevel.SAFE, level("communication", camera("com.example.cam")))
        // Every app but the first stays SAFE even with a background row.
        apps.drop(1).forEach { assertEquals(it, RiskLevel.SAFE, level("image", camera(it))) }

        repo.forceStableWrite("com.example.cam", "Cam", DeviceType.SMS, isBackground = true)
        // A background SMS row beside the camera row lifts the level to MEDIUM_HIGH, even when the
        // image level is asked for.
        assertEquals(RiskLevel.MEDIUM_HIGH_RISK, level("image", camera("com.example.cam")))
        assertEquals(RiskLevel.MEDIUM_HIGH_RISK, level("communication", AppUsage("com.example.cam", "Cam", isUsingSMS = true, lastActiveTime = now)))
        // Once the app moves to the foreground, its use counts as safe.
        usageEvent("com.example.cam", now, UsageEvents.Event.MOVE_TO_FOREGROUND)
        assertEquals(RiskLevel.SAFE, level("image", camera("com.example.cam")))
    }

    /** UsageHistoryRepository.forceStableWrite: throttle, duplicate checks per flag, and the stored risk level. */
    @Test
    fun forceStableWriteThrottlesDeduplicatesAndRates() {
        val p = "com.example.writer"
        assertTrue(repo.forceStableWrite(p, "W", DeviceType.CAMERA, false))
        assertFalse(repo.forceStableWrite(p, "W", DeviceType.CAMERA, false))                    // foreground: 60 s throttle
        assertFalse(repo.forceStableWrite(p, "W", DeviceType.CAMERA, true))                     // background: 1 s throttle, same key
        assertTrue(repo.forceStableWrite(p, "W", DeviceType.CAMERA, true, minIntervalMs = 0))   // a foreground row does not hide it
        assertFalse(repo.forceStableWrite(p, "W", DeviceType.CAMERA, true, minIntervalMs = 0))  // background duplicate within 5 s
        assertTrue(repo.forceStableWrite(p, "W", DeviceType.MICROPHONE, true))                  // second background type within 5 s
        // A foreground row stored by another writer blocks a first foreground write within 60 s.
        repo.addUsageRecords(listOf(AppUsage("com.example.other", "O", isUsingSMS = true)))
        assertFalse(repo.forceStableWrite("com.example.other", "O", DeviceType.SMS, false))
        assertTrue(repo.forceStableWrite("com.example.other", "O", DeviceType.SMS, true))
        repo.addUsageRecord("com.example.single", "S", DeviceType.CAMERA, isBackground = true)
        // The second background type, MICROPHONE, is stored as MEDIUM; addUsageRecords stored its
        // SMS row as foreground SAFE; addUsageRecord stored a single background type as LOW.
        assertEquals(setOf("com.example.single CAMERA bg=true LOW", "$p CAMERA bg=false SAFE", "$p CAMERA bg=true LOW", "$p MICROPHONE bg=true MEDIUM",
            "com.example.other SMS bg=false SAFE", "com.example.other SMS bg=true LOW"), rows())
    }
}
