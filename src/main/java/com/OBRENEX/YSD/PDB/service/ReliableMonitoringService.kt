/*
 * Runs as a foreground service that, every 500 ms on the main looper, works out which third-party
 * apps are using camera, microphone, location, contacts, call log, SMS or media access, and
 * publishes the result in the shared currentUsageList along with an UPDATE_USAGE broadcast. When
 * AccessibilityMonitorService reports it is running, that service's active-apps map is copied in.
 * Otherwise a fallback gathers candidate packages from usage events and AppOps access times,
 * checks each op the package holds permission for, and adds live recordings seen by the audio
 * callback. Fallback detections are persisted through the history repository, throttled per
 * package, and kept in an in-memory history. A separate 60-second heartbeat sends the stored token
 * to the API while monitoring is on; the companion state is process-wide and resetMonitoringState
 * clears it.
 */
package com.OBRENEX.YSD.PDB.service

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.util.EnhancedPermissionMonitor
import com.OBRENEX.YSD.PDB.util.RiskManager
import com.OBRENEX.YSD.PDB.utils.AppSettings

import java.util.Collections

import kotlin.jvm.internal.Ref

/**
 * Started by ACTION_START_MONITORING or a null intent, and stopped by ACTION_STOP_MONITORING. Both
 * the check loop and the heartbeat loop run as self-reposting runnables on the main looper, so the
 * checks, the audio callback and the companion maps they touch are all driven from the main thread
 * in this class.
 */
class ReliableMonitoringService : Service() {
    
    /**
     * Shared state lives in plain mutable collections with no locking. Any code outside the main
     * looper that reads or writes these maps has to add its own coordination.
     */
    companion object {
        /**
         * The next check is posted only after checkAllActiveApps returns, so the real period is
         * 500 ms plus however long one check takes.
         */
        const val CHECK_INTERVAL = 500L // 每500ms检测一次
        /**
         * Both runnables read this flag; once it is false, each loop stops reposting itself the
         * next time it runs.
         */
        var isMonitoring = false
        @JvmStatic
        var activeListenerEnabled = false
        /**
         * Fallback persistence gap for one package: 30 s between records written for the same
         * package.
         */
        const val PKG_COOLDOWN_MS = 30000L
        /**
         * Per package-and-op gap of 3 minutes, read by cooled() and refreshed by writeIf().
         */
        const val OP_COOLDOWN_MS = 180000L
        /**
         * updateCurrentUsageList replaces this with a new list when trimming to 50 entries, so
         * read it through this property each time rather than keeping the reference.
         */
        var currentUsageList = mutableListOf<AppUsage>()
        /**
         * Ordered newest first and capped at 500 entries by addToHistory; callers outside the
         * class see only copies.
         */
        private val usageHistory = mutableListOf<AppUsage>()
        // AppOps 基线与系统前台状态
        val lastOpAccessTime = mutableMapOf<String, MutableMap<String, Long>>()
        val activeOpSignalTime = mutableMapOf<String, MutableMap<String, Long>>()
        /**
         * Filled by getRecentlyActiveApps; when a query holds several open events for one package,
         * later ones in the iteration overwrite earlier ones.
         */
        val appLastOpenTime = mutableMapOf<String, Long>() // 记录应用最后打开时间
        /**
         * First time an op was seen active for a package, used by sustainedActive. In this file
         * only resetMonitoringState clears it.
         */
        val opActiveStartTime = mutableMapOf<String, MutableMap<String, Long>>() // 记录op开始活跃时间
        val grantedFallbackCommitted = mutableMapOf<String, MutableSet<String>>() // 同包授权宽限期：记录已按授权宽限写入的op
        /**
         * passesSwitchGuard reads these two fields together; resetMonitoringState sets them back
         * to null and 0.
         */
        var lastForegroundPackage: String? = null
        var lastForegroundSwitchAt: Long = 0
        /**
         * Stamped on every start command and on every reset.
         */
        var monitoringStartAt = 0L
        // 辅路限流：持久化冷却（按 pkg-op；按包最少间隔）
        val lastPersistPerOp = mutableMapOf<String, MutableMap<String, Long>>()
        /**
         * Timestamp of the last fallback record persisted per package. It is compared against
         * PKG_COOLDOWN_MS, and a missing entry counts as 0, so the first detection always
         * persists.
         */
        val lastPersistPerPackage = mutableMapOf<String, Long>()

        // 记录“最近一次成功写入”的聚合状态
        val lastMinuteBucketPerPackage = mutableMapOf<String, Long>()
        val lastSavedMinuteAndOps = mutableMapOf<String, Pair<Long, MutableSet<String>>>()
        val lastSavedSwitchAt = mutableMapOf<String, Long>()

        /**
         * Returns a snapshot so callers can iterate while the service keeps inserting.
         */
        fun getAllUsageHistory(): List<AppUsage> = usageHistory.toList()

        /**
         * Inserts at index 0 and then drops the last element, so once the list holds 500 entries
         * each new record evicts the oldest. Example: at 500 entries, adding one gives 501, and
         * removeAt(500) brings it back to 500.
         */
        fun addToHistory(appUsage: AppUsage) {
            usageHistory.add(0, appUsage)
            if (usageHistory.size > 500) {
                usageHistory.removeAt(usageHistory.size - 1)
            }
        }

        const val ACTION_START_MONITORING = "com.OBRENEX.YSD.PDB.START_RELIABLE_MONITORING"
        const val ACTION_STOP_MONITORING = "com.OBRENEX.YSD.PDB.STOP_RELIABLE_MONITORING"

        /**
         * Clears every baseline, cooldown and switch record, so on the next checks any recent
         * access looks new again. It does not touch isMonitoring, currentUsageList or
         * usageHistory.
         */
        @JvmStatic
        fun resetMonitoringState() {
            lastOpAccessTime.clear()
            activeOpSignalTime.clear()
            opActiveStartTime.clear()
            grantedFallbackCommitted.clear()
            lastPersistPerOp.clear()
            lastPersistPerPackage.clear()
            lastMinuteBucketPerPackage.clear()
            lastSavedMinuteAndOps.clear()
            lastSavedSwitchAt.clear()
            lastForegroundPackage = null
            lastForegroundSwitchAt = 0
            appLastOpenTime.clear()
            monitoringStartAt = System.currentTimeMillis()
        }
    }
    
    /**
     * These lateinit fields are assigned in onCreate; using any of them before onCreate runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var usageStatsManager: UsageStatsManager
    private lateinit var packageManager: PackageManager
    private lateinit var historyRepository: UsageHistoryRepository
    private lateinit var riskManager: RiskManager
    private lateinit var enhancedMonitor: EnhancedPermissionMonitor
    /**
     * Each handler is paired with its runnable; both are null whenever their loop is stopped.
     */
    private var handler: Handler? = null
    private var checkRunnable: Runnable? = null
    private var heartbeatHandler: Handler? = null
    private var heartbeatRunnable: Runnable? = null
    /**
     * Android keeps a channel's user-visible settings under its ID once it has been created.
     * Renaming an ID creates a new channel instead of changing the old one.
     */
    private val CHANNEL_ID = "HybridMonitoringChannelV2"
    private val ALERT_CHANNEL_ID = "RiskAlertChannel"
    /**
     * ID of the ongoing foreground notification passed to startForeground.
     */
    private val NOTIFICATION_ID = 1006
    private lateinit var audioManager: AudioManager
    /**
     * Holds the packages currently recording according to the last audio callback. Writers and
     * readers both lock on the set itself.
     */
    private val activeRecordingPackages: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private lateinit var appSettings: AppSettings

    /**
     * Each callback delivers the complete list of active recordings, so the set is replaced, not
     * merged. An empty list clears it, and so does a list whose clients cannot be mapped to
     * packages.
     */
    private val audioCallback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            try {
                val pkgs = mutableSetOf<String>()
                configs.forEach { conf ->
                    // 反射获取录音客户端 UID，兼容不同版本差异
                    var uid = -1
                    try {
                        // If the method cannot be found or called, uid stays -1 for this
                        // configuration.
                        val m = AudioRecordingConfiguration::class.java.getMethod("getClientUid")
                        uid = m.invoke(conf) as Int
                    } catch (_: Exception) {}
                    val p = packageManager.getPackagesForUid(uid)
                    if (p != null) {
                        pkgs.addAll(p)
                    }
                }
                // Clearing and refilling happen under one lock, so isMicRecordingActiveFor never
                // sees a half-built set.
                synchronized(activeRecordingPackages) {
                    activeRecordingPackages.clear()
                    activeRecordingPackages.addAll(pkgs)
                }
            } catch (_: Exception) {}
        }
    }
    
    /**
     * The managers are created before the audio callback is registered because the callback uses
     * packageManager. Both channels exist before startForeground, since the foreground
     * notification is built on CHANNEL_ID.
     */
    override fun onCreate() {
        super.onCreate()
        usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        packageManager = applicationContext.packageManager
        historyRepository = UsageHistoryRepository(applicationContext)
        riskManager = RiskManager(applicationContext)
        enhancedMonitor = EnhancedPermissionMonitor(applicationContext)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        appSettings = AppSettings(applicationContext)
        try {
            // Registration failures are swallowed. The service then runs without live recording
            // data, and isMicRecordingActiveFor reports false.
            audioManager.registerAudioRecordingCallback(audioCallback, Handler(Looper.getMainLooper()))
        } catch (_: Exception) {}
        createNotificationChannel()
        createAlertChannel()
        startForeground(NOTIFICATION_ID, createNotification())
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_MONITORING, null -> {
                // A start command resets monitoringStartAt but not the baselines. Both start
                // helpers stop any running loop first, so repeated start commands do not stack
                // duplicate runnables.
                isMonitoring = true
                monitoringStartAt = System.currentTimeMillis()
                startHighFrequencyChecking()
                // 启动心跳（每60秒一次）
                startHeartbeat()
            }
            ACTION_STOP_MONITORING -> {
                // The flag is cleared before the callbacks are removed, so a run already queued
                // would also stop reposting.
                isMonitoring = false
                stopHighFrequencyChecking()
                stopHeartbeat()
                // true removes the notification along with the foreground state.
                @Suppress("DEPRECATION")
                stopForeground(true)
                stopSelf()
            }
        }
        // A sticky restart delivers a null intent, which resumes checking like a start action.
        return START_STICKY
    }
    
    /**
     * isMonitoring is left unchanged here; removing the posted callbacks is what ends both loops.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopHighFrequencyChecking()
        stopHeartbeat()
        // unregister is wrapped like register, so a failed registration does not make teardown
        // throw.
        try { audioManager.unregisterAudioRecordingCallback(audioCallback) } catch (_: Exception) {}
    }
    
    override fun onBind(intent: Intent?): IBinder? = null
    
    /**
     * Default importance with the sound set to null keeps the ongoing notification visible but
     * silent.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "混合监控服务", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "使用多种方法实时监控权限使用"
            setSound(null, null) // 关闭前台通知声音
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * High importance with vibration and no sound is used for the per-package risk alerts.
     */
    private fun createAlertChannel() {
        val channel = NotificationChannel(ALERT_CHANNEL_ID, "风险预警", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "后端检测到高风险行为时的提醒"
            enableVibration(true)
            setSound(null, null) // 关闭默认通知音
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
    
    private fun createNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT refreshes any existing intent with request code 0.
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在保护手机隐私")
            .setContentText("隐私保护运行中")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
    
    /**
     * The first check is posted immediately, with no delay; each run then posts itself again after
     * CHECK_INTERVAL for as long as isMonitoring stays true.
     */
    private fun startHighFrequencyChecking() {
        stopHighFrequencyChecking()
        handler = Handler(Looper.getMainLooper())
        checkRunnable = object : Runnable {
            override fun run() {
                if (isMonitoring) {
                    checkAllActiveApps()
                    handler?.postDelayed(this, CHECK_INTERVAL)
                }
            }
        }
        checkRunnable?.let { handler?.post(it) }
    }
    
    private fun stopHighFrequencyChecking() {
        // removeCallbacks drops only runs that are queued; a run already executing finishes and
        // may repost on a handler this method has just nulled out.
        checkRunnable?.let { handler?.removeCallbacks(it) }
        handler = null
        checkRunnable = null
    }

    /**
     * Like the check loop, the first heartbeat runs at once and then repeats every 60 s.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatHandler = Handler(Looper.getMainLooper())
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // Returning here without reposting ends the heartbeat loop.
                if (!isMonitoring) return
                try {
                    // A null or empty token skips the call for this round but the loop still
                    // reposts. Exceptions from the settings read or the API call are swallowed so
                    // the loop keeps running.
                    val token = AppSettings.getToken(applicationContext)
                    if (!token.isNullOrEmpty()) {
                        ApiService.heartbeat(token, null)
                    }
                } catch (_: Exception) {}
                heartbeatHandler?.postDelayed(this, 60_000L)
            }
        }
        heartbeatRunnable?.let { heartbeatHandler?.post(it) }
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { heartbeatHandler?.removeCallbacks(it) }
        heartbeatRunnable = null
        heartbeatHandler = null
    }
    
    /**
     * Chooses one of two sources each tick: the accessibility service's map when that service is
     * running, otherwise the AppOps and usage-events fallback. Only a non-empty result updates the
     * shared list and sends the broadcast.
     */
    private fun checkAllActiveApps() {
        val now = System.currentTimeMillis()

        // 无障碍服务未运行时切换到兜底检测
        val a11yRunning = try { AccessibilityMonitorService.isServiceRunning() } catch (_: Exception) { false }
        if (!a11yRunning) {
            Log.v("ReliableMonitoring", "[Path] Using fallback (no A11y or write not allowed)")
            try {
                // The foreground lookup here is only logged; it does not feed any detection.
                val fgDebug = getCurrentForegroundApp()
                Log.v("ReliableMonitoring", "[FG] recent foreground: ${fgDebug.first} since=${fgDebug.second}")
            } catch (e: Exception) { }
            try { checkAllActiveAppsFallback() } catch (e: Exception) { }
            return
        }

        Log.v("ReliableMonitoring", "[Path] Using Accessibility path")

        try {
            // When the accessibility map is empty, the shared list is left as it was and no
            // broadcast is sent.
            val accessibilityActiveApps = AccessibilityMonitorService.currentActiveApps
            val list = accessibilityActiveApps.values.toList()
            if (list.isNotEmpty()) {
                updateCurrentUsageList(list)
                sendBroadcast(Intent("com.OBRENEX.YSD.PDB.UPDATE_USAGE"))
            }
        } catch (e: Exception) { }
    }

    // 冷却判断：仅在标志开启且上次持久化距今>=OP_COOLDOWN_MS时允许
    private fun cooled(pkg: String, now: Long, op: String, enabled: Boolean): Boolean {
        if (!enabled) return false
        // getOrPut creates an empty map for a new package, and a missing op counts as 0, so a
        // never-persisted op passes. Example: last persisted at 1,000,000 with now at 1,150,000
        // gives 150,000, which is below 180,000, so the result is false.
        val map = lastPersistPerOp.getOrPut(pkg) { mutableMapOf() }
        val last = map[op] ?: 0L
        return (now - last) >= OP_COOLDOWN_MS
    }

    // 宽限判断：后台近窗口（2分钟）
    private fun latestIsBackground(aom: AppOpsManager, uid: Int, pkg: String, now: Long, op: String): Boolean {
        // Example: fg is 0 and bg is now − 30,000. The latest access is 30 s old, which is inside
        // 120 s, and bg ≥ fg, so the result is true. When the two times are equal, the access
        // counts as background.
        val times = getLastAccessTimes(aom, op, uid, pkg)
        val fg = times.first
        val bg = times.second
        val last = maxOf(fg, bg)
        if (last == 0L) return false
        val recent = (now - last) < 120_000L
        return recent && bg >= fg
    }

    // 宽限判断：前台近窗口（2分钟）
    private fun latestIsForeground(aom: AppOpsManager, uid: Int, pkg: String, now: Long, op: String): Boolean {
        // The strict fg > bg means equal times never count as foreground. For the same inputs,
        // this method and latestIsBackground are therefore never both true.
        val times = getLastAccessTimes(aom, op, uid, pkg)
        val fg = times.first
        val bg = times.second
        val last = maxOf(fg, bg)
        if (last == 0L) return false
        val recent = (now - last) < 120_000L
        return recent && fg > bg
    }

    // 统一写入
    private fun writeIf(restrictOps: Boolean, needMinuteBucket: Set<String>, pkg: String, label: String, isForeground: Boolean, now: Long, usedFallbackFg: Ref.BooleanRef, op: String, cond: Boolean, type: DeviceType) {
        // With restrictOps on and a non-empty needMinuteBucket, only ops in that set are written.
        // An empty set lets every op through.
        if (!cond) return
        if (restrictOps && needMinuteBucket.isNotEmpty() && !needMinuteBucket.contains(op)) return
        historyRepository.forceStableWrite(pkg, label, type, isForeground)
        // The stamp written here is what cooled() compares against. The caller learns that a write
        // happened through the shared BooleanRef, not through a return value.
        lastPersistPerOp.getOrPut(pkg) { mutableMapOf() }[op] = now
        usedFallbackFg.element = true
    }
    
    // 检查权限
    private fun hasPerm(pkg: String, perm: String): Boolean {
        // Asks the package manager whether the named permission is granted to that package.
        return packageManager.checkPermission(perm, pkg) == PackageManager.PERMISSION_GRANTED
    }

    // 无障碍服务未运行时执行的兜底检测
    private fun checkAllActiveAppsFallback() {
        // Candidates come only from activity in the last 5 minutes. Each one is filtered, checked
        // op by op for recent allowed access, and turned into an AppUsage when any op matches.
        val now = System.currentTimeMillis()
        val within = 5 * 60 * 1000L // 仅最近5分钟
        Log.v("ReliableMonitoring", "[FallbackG2] Start fallback detection (no A11y)")
        // The union merges packages seen in usage events with packages AppOps shows using a
        // watched op, so an app that used an op from the background can be found even when it had
        // no visible activity.
        val candidates = (getRecentlyActiveApps(within) + collectRecentPackagesFromAppOps(within)).toSet()
        if (candidates.isEmpty()) {
            Log.v("ReliableMonitoring", "[FallbackG2] No recent apps found in ${within/1000}s window")
            return
        }

        val foundApps = mutableListOf<AppUsage>()
        val aom = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

        for (pkg in candidates) {
            try {
                // Skips this app, system apps and whitelisted apps. A package that has been
                // uninstalled makes getApplicationInfo throw, and the surrounding catch skips it.
                if (pkg == applicationContext.packageName) continue
                val appInfo = packageManager.getApplicationInfo(pkg, 0)
                if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) continue
                if (riskManager.isWhitelistApp(pkg)) continue

                val label = packageManager.getApplicationLabel(appInfo).toString()
                val uid = appInfo.uid

                // Each op is queried only when the matching permission is granted; without it the
                // flag stays false and AppOps is never read.
                val camUsed = (if (hasPerm(pkg, android.Manifest.permission.CAMERA)) isRecentlyUsed(aom, AppOpsManager.OPSTR_CAMERA, uid, pkg, within) else false)
                var micUsed = (if (hasPerm(pkg, android.Manifest.permission.RECORD_AUDIO)) isRecentlyUsed(aom, AppOpsManager.OPSTR_RECORD_AUDIO, uid, pkg, within) else false)
                // Location counts as used when either the fine or the coarse op was recently
                // accessed, as long as either location permission is held.
                val locUsed = (if (hasPerm(pkg, android.Manifest.permission.ACCESS_FINE_LOCATION) || hasPerm(pkg, android.Manifest.permission.ACCESS_COARSE_LOCATION)) (
                    isRecentlyUsed(aom, AppOpsManager.OPSTR_FINE_LOCATION, uid, pkg, within) ||
                    isRecentlyUsed(aom, AppOpsManager.OPSTR_COARSE_LOCATION, uid, pkg, within)
                ) else false)
                val contactsUsed = (if (hasPerm(pkg, android.Manifest.permission.READ_CONTACTS)) isRecentlyUsed(aom, AppOpsManager.OPSTR_READ_CONTACTS, uid, pkg, within) else false)
                val callLogUsed = (if (hasPerm(pkg, android.Manifest.permission.READ_CALL_LOG)) isRecentlyUsed(aom, AppOpsManager.OPSTR_READ_CALL_LOG, uid, pkg, within) else false)
                val smsUsed = (if (hasPerm(pkg, android.Manifest.permission.READ_SMS)) isRecentlyUsed(aom, AppOpsManager.OPSTR_READ_SMS, uid, pkg, within) else false)
                var mediaUsed = false
                // Images or video are checked first, each only when its permission is held. Legacy
                // external storage is only consulted when neither matched and the permission is held.
                try { if ((hasPerm(pkg, android.Manifest.permission.READ_MEDIA_IMAGES) && isRecentlyUsed(aom, "android:read_media_images", uid, pkg, within)) || (hasPerm(pkg, android.Manifest.permission.READ_MEDIA_VIDEO) && isRecentlyUsed(aom, "android:read_media_video", uid, pkg, within))) mediaUsed = true } catch (_: Exception) {}
                if (!mediaUsed && hasPerm(pkg, android.Manifest.permission.READ_EXTERNAL_STORAGE)) mediaUsed = isRecentlyUsed(aom, "android:read_external_storage", uid, pkg, within)

                // An active recording seen by the audio callback sets the microphone flag even
                // when AppOps has no recent time for it. A null result, from a failed lookup,
                // leaves the flag unchanged.
                if (!micUsed) { val sys = isMicRecordingActiveFor(pkg); if (sys == true) micUsed = true }

                if (camUsed || micUsed || locUsed || contactsUsed || callLogUsed || smsUsed || mediaUsed) {
                    val icon = try { packageManager.getApplicationIcon(pkg) } catch (_: Exception) { null }
                    val app = AppUsage(
                        packageName = pkg,
                        appName = label,
                        appIcon = icon,
                        isUsingCamera = camUsed,
                        isUsingMicrophone = micUsed,
                        isUsingLocation = locUsed,
                        isUsingContacts = contactsUsed,
                        isUsingCallLog = callLogUsed,
                        isUsingSMS = smsUsed,
                        isUsingGallery = mediaUsed,
                        lastActiveTime = now
                    )
                    foundApps.add(app)
                    // 辅路限流：同一包 PKG_COOLDOWN_MS 内只持久化一次
                    if (now - (lastPersistPerPackage[pkg] ?: 0L) >= PKG_COOLDOWN_MS) {
                        // The stamp is written before persisting. Example: persisted at t,
                        // detected again at t + 10 s; the app still appears in the current list
                        // but is not stored. It is stored again from t + 30 s on.
                        lastPersistPerPackage[pkg] = now
                        addToHistory(app)

                        // 记录到权限历史表
                        historyRepository.addUsageRecords(listOf(app))
                    }
                }
            } catch (e: Exception) { }
        }

        // Apps found in earlier rounds stay listed for up to 30 s after their lastActiveTime,
        // through the merge in updateCurrentUsageList.
        if (foundApps.isNotEmpty()) {
            updateCurrentUsageList(foundApps)
            sendBroadcast(Intent("com.OBRENEX.YSD.PDB.UPDATE_USAGE"))
        }
    }
    /**
     * Only MODE_ALLOWED counts, so any other mode returns false without reading times. Below Q,
     * checkOpNoThrow is used for the mode, but getLastAccessTime then returns 0, so the result is
     * still false. The window is exclusive: an access exactly `within` ms old does not count.
     */
    private fun isRecentlyUsed(aom: AppOpsManager, op: String, uid: Int, pkg: String, within: Long): Boolean {
        return try {
            val ret = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) aom.unsafeCheckOpNoThrow(op, uid, pkg) else aom.checkOpNoThrow(op, uid, pkg)
            if (ret != AppOpsManager.MODE_ALLOWED) return false
            val last = getLastAccessTime(aom, op, uid, pkg)
            val now = System.currentTimeMillis()
            // A readable access time must fall inside the window. When no time can be read (below
            // Q, or the lookup failed, giving 0), the op does not count as recently used.
            last > 0L && (now - last) < within
        } catch (_: Exception) { false }
    }

    /**
     * Walks the package entries of getPackagesForOps through reflection. The first entry whose
     * name and op match returns the later of its foreground and background times; the return
     * inside forEach exits the whole function because forEach is inline. No match, an older SDK,
     * or any reflection error yields 0.
     */
    private fun getLastAccessTime(aom: AppOpsManager, op: String, uid: Int, pkg: String): Long {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val appOpsClass = android.app.AppOpsManager::class.java
                val m = appOpsClass.getMethod("getPackagesForOps", Array<String>::class.java)
                val list = m.invoke(aom, arrayOf(op)) as? List<*>
                list?.forEach { pkgObj ->
                    val clazz = pkgObj?.javaClass
                    val pn = clazz?.getMethod("getPackageName")?.invoke(pkgObj) as? String
                    if (pn != pkg) return@forEach
                    val ops = clazz?.getMethod("getOps")?.invoke(pkgObj) as? List<*>
                    ops?.forEach { opObj ->
                        val opClz = opObj?.javaClass
                        val opStr = opClz?.getMethod("getOpStr")?.invoke(opObj) as? String
                        if (opStr == op) {
                            val mFg = opClz.getMethod("getLastAccessForegroundTime")
                            val mBg = opClz.getMethod("getLastAccessBackgroundTime")
                            val fg = (mFg.invoke(opObj) as? Long) ?: 0L
                            val bg = (mBg.invoke(opObj) as? Long) ?: 0L
                            return maxOf(fg, bg)
                        }
                    }
                }
            }
            0L
        } catch (_: Exception) { 0L }
    }

    /**
     * Collects packages with foreground, resumed or paused events in the window. Paused events are
     * included so an app that left the screen within the window still counts. Any exception
     * discards partial results and returns an empty set.
     */
    private fun getRecentlyActiveApps(durationMillis: Long): Set<String> {
        val result = mutableSetOf<String>()
        val end = System.currentTimeMillis()
        val begin = end - durationMillis
        try {
            val usageEvents: UsageEvents? = usageStatsManager.queryEvents(begin, end)
            val event = UsageEvents.Event()
            while (usageEvents?.hasNextEvent() == true) {
                usageEvents.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || event.eventType == UsageEvents.Event.ACTIVITY_RESUMED || event.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                    val packageName = event.packageName
                    result.add(packageName)
                    
                    // 记录应用打开时间
                    if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                        appLastOpenTime[event.packageName] = event.timeStamp
                    }
                }
            }
        } catch (_: Exception) { return emptySet() }
        return result
    }

    // 从 AppOps 收集最近窗口内的包（即便 UsageStats 未更新）
    private fun collectRecentPackagesFromAppOps(windowMs: Long): Set<String> {
        // The media images and video ops are not in this list. Apps using only those reach the
        // candidates only through usage events.
        val ops = arrayOf(
            android.app.AppOpsManager.OPSTR_CAMERA,
            android.app.AppOpsManager.OPSTR_RECORD_AUDIO,
            android.app.AppOpsManager.OPSTR_FINE_LOCATION,
            android.app.AppOpsManager.OPSTR_COARSE_LOCATION,
            android.app.AppOpsManager.OPSTR_READ_CONTACTS,
            android.app.AppOpsManager.OPSTR_READ_CALL_LOG,
            android.app.AppOpsManager.OPSTR_READ_SMS,
            "android:read_external_storage"
        )
        val set = mutableSetOf<String>()
        ops.forEach { op ->
            try { set.addAll(getRecentlyUsedPackagesForOp(op, windowMs)) } catch (_: Exception) {}
        }
        return set
    }

    /**
     * Returns every package whose entry for this op has an access time strictly inside the window.
     * Below Q it returns an empty set, and errors are logged and leave any packages already found
     * in place.
     */
    private fun getRecentlyUsedPackagesForOp(op: String, windowMs: Long): Set<String> {
        val result = mutableSetOf<String>()
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return result
            val appOpsClass = android.app.AppOpsManager::class.java
            val m = appOpsClass.getMethod("getPackagesForOps", Array<String>::class.java)
            val aom = getSystemService(Context.APP_OPS_SERVICE) as android.app.AppOpsManager
            val list = m.invoke(aom, arrayOf(op)) as? List<*> ?: return result

            list.forEach { pkgObj ->
                if (pkgObj == null) return@forEach
                val pn = (pkgObj.javaClass.getMethod("getPackageName").invoke(pkgObj) as? String) ?: return@forEach
                val opsList = pkgObj.javaClass.getMethod("getOps").invoke(pkgObj) as? List<*> ?: return@forEach
                opsList.forEach { opEntry ->
                    // 兼容各版本读取 AppOps 时间字段（反射，单项失败视为无值）
                    val opClz = opEntry?.javaClass
                    val lastBack = try { opClz?.getMethod("getLastAccessBackgroundTime")?.invoke(opEntry) as? Long } catch (_: Exception) { null }
                    val lastFore = try { opClz?.getMethod("getLastAccessForegroundTime")?.invoke(opEntry) as? Long } catch (_: Exception) { null }
                    val anyTime = try { opClz?.getMethod("getLastAccessTime")?.invoke(opEntry) as? Long } catch (_: Exception) { null }
                    // Each getter that fails gives null and is dropped. The extra 0L keeps the
                    // list non-empty, so the maximum always exists. Example: bg null, fg 1,000,
                    // any-time null gives max(1,000, 0) = 1,000.
                    val last = listOfNotNull(lastBack, lastFore, anyTime, 0L).maxOrNull() ?: 0L
                    val now = System.currentTimeMillis()
                    // Requires a real time (> 0) strictly inside the window, as isRecentlyUsed
                    // does.
                    if (last > 0 && (now - last) < windowMs) result.add(pn)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("ReliableMonitoring", "getRecentlyUsedPackagesForOp 失败: $op", e)
        }
        return result
    }

    /**
     * Works like getLastAccessTime but keeps the two times apart, as (foreground, background); (0,
     * 0) means not found or unreadable.
     */
    private fun getLastAccessTimes(aom: AppOpsManager, op: String, uid: Int, pkg: String): Pair<Long, Long> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val appOpsClass = android.app.AppOpsManager::class.java
                val m = appOpsClass.getMethod("getPackagesForOps", Array<String>::class.java)
                val list = m.invoke(aom, arrayOf(op)) as? List<*>
                list?.forEach { pkgObj ->
                    val clazz = pkgObj?.javaClass
                    val pn = clazz?.getMethod("getPackageName")?.invoke(pkgObj) as? String
                    if (pn != pkg) return@forEach
                    val ops = clazz?.getMethod("getOps")?.invoke(pkgObj) as? List<*>
                    ops?.forEach { opObj ->
                        val opClz = opObj?.javaClass
                        val opStr = opClz?.getMethod("getOpStr")?.invoke(opObj) as? String
                        if (opStr == op) {
                            val mFg = opClz.getMethod("getLastAccessForegroundTime")
                            val mBg = opClz.getMethod("getLastAccessBackgroundTime")
                            val fg = (mFg.invoke(opObj) as? Long) ?: 0L
                            val bg = (mBg.invoke(opObj) as? Long) ?: 0L
                            return Pair(fg, bg)
                        }
                    }
                }
            }
            Pair(0L, 0L)
        } catch (_: Exception) { Pair(0L, 0L) }
    }

    // 基线增量判定：只要近期有访问且时间比记录新，即视为新增
    private fun isNewRecentAccess(aom: AppOpsManager, op: String, uid: Int, pkg: String, within: Long): Boolean {
        // Example: with base 0, an access 10 s ago and a window of 60 s, the method stores that
        // time and returns true. A second call with the same time returns false. Unlike
        // isRecentlyUsed, an access exactly `within` ms old still passes here.
        val times = getLastAccessTimes(aom, op, uid, pkg)
        val last = maxOf(times.first, times.second)
        if (last <= 0L) return false
        if ((System.currentTimeMillis() - last) > within) return false
        val baseMap = lastOpAccessTime.getOrPut(pkg) { mutableMapOf() }
        val base = baseMap[op] ?: 0L
        if (last > base) {
            baseMap[op] = last
            return true
        }
        return false
    }

    /**
     * The first call for a package and op records now and returns false. Later calls return true
     * once sustainMs has elapsed since that first sighting. Example: sustainMs 3,000, first call
     * at 10,000 gives false; a call at 13,000 gives true.
     */
    private fun sustainedActive(pkg: String, op: String, now: Long, sustainMs: Long): Boolean {
        val m = opActiveStartTime.getOrPut(pkg) { mutableMapOf() }
        val start = m[op]
        if (start == null) {
            m[op] = now
            return false
        }
        return (now - start) >= sustainMs
    }
    
    /**
     * A package other than the last foreground one always passes. Example: switch at 100,000 and
     * now at 104,000 gives 4,000, which is not above 5,000, so it fails.
     */
    private fun passesSwitchGuard(pkg: String, op: String, now: Long): Boolean {
        // 同一前台包切换后5秒内不通过
        return if (lastForegroundPackage == pkg) (now - lastForegroundSwitchAt) > 5_000L else true
    }

    /**
     * Looks only at the last 5 s of events and keeps the open event with the latest timestamp. It
     * returns (null, 0) when there is none or when the query throws.
     */
    private fun getCurrentForegroundApp(): Pair<String?, Long> {
        return try {
            val now = System.currentTimeMillis()
            val begin = now - 5000L
            val usageEvents = usageStatsManager.queryEvents(begin, now)
            val event = UsageEvents.Event()
            var lastPkg: String? = null
            var lastTime = 0L
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event)
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED || event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    if (event.timeStamp > lastTime) { lastTime = event.timeStamp; lastPkg = event.packageName }
                }
            }
            Pair(lastPkg, lastTime)
        } catch (_: Exception) { Pair(null, 0L) }
    }

    /**
     * Returns true or false from the audio-callback set, and null only if the lookup throws.
     */
    private fun isMicRecordingActiveFor(pkg: String): Boolean? {
        return try {
            synchronized(activeRecordingPackages) { activeRecordingPackages.contains(pkg) }
        } catch (_: Exception) { null }
    }
    
    /**
     * New detections replace older entries for the same package. Older entries without a new
     * detection stay if their lastActiveTime is under 30 s old. Example: an entry 20 s old is
     * kept, and one 40 s old is dropped. The result is sorted newest first.
     */
    private fun updateCurrentUsageList(detectedApps: List<AppUsage>) {
        val now = System.currentTimeMillis()
        val map = mutableMapOf<String, AppUsage>()
        detectedApps.forEach { map[it.packageName] = it }
        currentUsageList.forEach {
            val recent = (now - it.lastActiveTime) < 30_000L
            if (recent && !map.containsKey(it.packageName)) {
                map[it.packageName] = it
            }
        }
        currentUsageList.clear()
        currentUsageList.addAll(map.values.sortedByDescending { it.lastActiveTime })
        if (currentUsageList.size > 50) {
            // Trimming assigns a fresh list rather than removing items in place, keeping only the
            // 50 most recent entries.
            currentUsageList = currentUsageList.take(50).toMutableList()
        }
    }

    private val lastReported = mutableMapOf<String, Long>()

    /**
     * Time of the last alert per package; alerts for one package are at least 30 s apart.
     */
    private val lastAlertTime = mutableMapOf<String, Long>()
    private fun sendAlertNotification(appUsage: AppUsage) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val now = System.currentTimeMillis()
        val last = lastAlertTime[appUsage.packageName] ?: 0L
        if (now - last < 30_000L) return
        lastAlertTime[appUsage.packageName] = now

        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setContentTitle("发现高风险隐私行为")
            .setContentText("")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The ID comes from the package name's hash, so a newer alert for the same package
        // replaces the older one instead of stacking.
        notificationManager.notify(appUsage.packageName.hashCode(), notification)
    }
}
