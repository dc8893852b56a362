/*
 * A sticky foreground service polls on the main thread every 500 ms while isMonitoring is true:
 * packages resumed in the last 3 s per UsageStats are checked through AppOps for camera,
 * microphone, location, media, contacts, call log or SMS access within the last minute, and the
 * result becomes currentUsageList plus an UPDATE_USAGE broadcast. A per-package cache of the last
 * permission set limits history entries and repository writes to newly seen permissions, and
 * repository writes occur only while AccessibilityMonitorService reports not running. A per-minute
 * loop ends the service once VIP and trial lapse, and on API 29+ an AppOps listener also stamps
 * signal times into ReliableMonitoringService.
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
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.util.EnhancedPermissionMonitor
import com.OBRENEX.YSD.PDB.util.RiskManager
import com.OBRENEX.YSD.PDB.utils.VipHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.math.max

/**
 * 混合监控服务
 * 1. 0.5秒轮询 UsageStats 前台事件，找出最近活跃的应用
 * 2. 通过 AppOps 检测这些应用最近的权限使用，并可选注册 AppOps 活跃监听作为辅助信号
 */
class HybridMonitoringService : Service() {

    /**
     * Assigned in onCreate, which the platform runs before onStartCommand, so later methods can
     * use them directly; reading one before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var appOpsManager: AppOpsManager
    private lateinit var usageStatsManager: UsageStatsManager
    private lateinit var packageManager: PackageManager
    private lateinit var historyRepository: UsageHistoryRepository
    private lateinit var riskManager: RiskManager
    private lateinit var enhancedMonitor: EnhancedPermissionMonitor

    // 轮询相关
    private var pollingHandler: Handler? = null
    /**
     * Kept so a later start or stopMonitoring can remove exactly this callback from
     * pollingHandler; replaced by every startPollingMode call.
     */
    private var pollingRunnable: Runnable? = null

    // VIP状态定期检查
    private var vipCheckHandler: Handler? = null
    /**
     * Same pattern as the polling pair: the stored runnable is what removeCallbacks needs when the
     * check is restarted or stopped.
     */
    private var vipCheckRunnable: Runnable? = null
    /**
     * 60000 ms, so one VIP/trial check per minute after the first check, which runs right away.
     */
    private val VIP_CHECK_INTERVAL = 60000L // 每分钟检查一次
    
    // 通知配置
    private val CHANNEL_ID = "HybridMonitoringChannelV2"
    /**
     * Identifier passed to startForeground; the ongoing notification from createNotification is
     * shown under it while the service is in the foreground.
     */
    private val NOTIFICATION_ID = 1006

    // 去重缓存：记录每个应用上次检测到的所有权限（防重复写入）
    private val lastDetectedPermissions = ConcurrentHashMap<String, Set<String>>()

    // 已注册的 AppOps 活跃监听（停止时注销）
    private var activeListener: AppOpsManager.OnOpActiveChangedListener? = null

    /**
     * Shared state read from outside the service: plain fields and lists that this service writes
     * from the main thread.
     */
    companion object {
        /**
         * Set true by a start command and false by a stop command; both runnables check it before
         * working and rescheduling, so a false value ends both loops after their current pass.
         */
        var isMonitoring = false
        /**
         * Replaced with a fresh list at the end of every poll rather than edited in place, so a
         * reader holding an older reference keeps that snapshot; stopMonitoring clears the list
         * currently assigned.
         */
        var currentUsageList = mutableListOf<AppUsage>()

        // 最近的使用记录（最新在前，最多500条）
        private val usageHistory = mutableListOf<AppUsage>()

        /**
         * Returns a copy, so callers can iterate it while addToHistory keeps changing the
         * underlying list.
         */
        fun getAllUsageHistory(): List<AppUsage> {
            return usageHistory.toList()
        }

        /**
         * Inserts at index 0 to keep newest first, then trims the oldest: with 500 entries an add
         * makes 501 and the last one is removed, so the size stays at most 500.
         */
        fun addToHistory(appUsage: AppUsage) {
            usageHistory.add(0, appUsage)
            if (usageHistory.size > 500) {
                usageHistory.removeAt(usageHistory.lastIndex)
            }
        }

        /**
         * Intent actions handled by onStartCommand; any other non-null action does nothing but
         * still returns START_STICKY.
         */
        const val ACTION_START_MONITORING = "com.OBRENEX.YSD.PDB.START_HYBRID_MONITORING"
        const val ACTION_STOP_MONITORING = "com.OBRENEX.YSD.PDB.STOP_HYBRID_MONITORING"
        /**
         * Delay between the end of one poll and the start of the next, so the real period is 500
         * ms plus the poll's own run time.
         */
        const val POLLING_INTERVAL = 500L // 0.5秒高频检测
    }

    /**
     * Builds the system service handles and helpers first, creates the channel before the
     * notification that uses it, and calls startForeground right away so a service started with
     * startForegroundService enters the foreground promptly.
     */
    override fun onCreate() {
        super.onCreate()

        appOpsManager = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        packageManager = applicationContext.packageManager
        // The repository, risk manager and foreground monitor receive the application context, not
        // the service itself.
        historyRepository = UsageHistoryRepository(applicationContext)
        riskManager = RiskManager(applicationContext)
        enhancedMonitor = EnhancedPermissionMonitor(applicationContext)  // 高级监控器

        createNotificationChannel()
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)

        Log.d("HybridMonitoring", "════════════════════════════════════════")
        Log.d("HybridMonitoring", "🚀 混合监控服务启动")
        Log.d("HybridMonitoring", "📱 Android ${Build.VERSION.SDK_INT}")
        Log.d("HybridMonitoring", "🎯 使用多重检测方法确保100%准确")
        Log.d("HybridMonitoring", "════════════════════════════════════════")
    }

    /**
     * A start or null action sets the flag and restarts all loops; a repeated start does not
     * duplicate them, because each start method first removes its earlier callback or listener.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_MONITORING, null -> {
                isMonitoring = true
                Log.d("HybridMonitoring", "✅ 开始监控...")
                startMonitoring()
            }
            // Stop order: the flag is cleared so an already queued runnable exits without
            // rescheduling, callbacks and the listener are removed, the notification is dropped,
            // then stopSelf leads to onDestroy and a second stopMonitoring that finds everything
            // already null or empty.
            ACTION_STOP_MONITORING -> {
                isMonitoring = false
                Log.d("HybridMonitoring", "🛑 停止监控...")
                stopMonitoring()
                // 停止前台服务
                @Suppress("DEPRECATION")
                stopForeground(true)
                stopSelf()
            }
        }
        // After a sticky restart the intent is null, and a null action resumes monitoring like a
        // START action.
        return START_STICKY
    }

    /**
     * Covers endings that do not come through the stop action, such as stopSelf from the VIP
     * check.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopMonitoring()
    }

    /**
     * Start-only service: binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // Creating a channel with an existing ID updates it rather than adding a second one, so
        // running this on every onCreate keeps one channel; setSound(null, null) keeps it silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "混合监控服务",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "使用多种方法实时监控权限使用"
            setSound(null, null)
        }
        
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
    
    /**
     * 创建通知
     */
    private fun createNotification(): Notification {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on API 31+, and FLAG_UPDATE_CURRENT refreshes an existing PendingIntent
        // with request code 0.
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // setOngoing keeps the notification from being swiped away while the service runs in the
        // foreground.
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
     * 开始混合监控
     */
    private fun startMonitoring() {
        Log.d("HybridMonitoring", "✅ 启用高频轮询模式（0.5秒）")
        Log.d("HybridMonitoring", "🎯 检查所有最近活跃的应用")

        // 主模式：轮询
        startPollingMode()
        
        // 启动VIP状态定期检查（VIP过期后停止监控）
        startVipStatusCheck()

        // 辅助信号：可选的实时监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The listener is only an extra signal; an exception while registering it is
            // swallowed, so polling and the VIP check, already started, stay active.
            try {
                setupActiveListeners()
            } catch (e: Exception) { /* 忽略监听注册失败，继续轮询 */ }
        }
    }
    
    /**
     * 启动VIP状态定期检查
     * 每分钟检查一次VIP和试用期状态，过期后自动停止监控
     */
    private fun startVipStatusCheck() {
        // Removing the previous runnable from the previous handler before replacing both prevents
        // two check loops after a repeated start command.
        vipCheckRunnable?.let { vipCheckHandler?.removeCallbacks(it) }
        // The main looper runs the check, and any stop it triggers, on the same thread as polling
        // and the lifecycle callbacks.
        vipCheckHandler = Handler(Looper.getMainLooper())
        vipCheckRunnable = object : Runnable {
            override fun run() {
                // A false flag ends the loop without rescheduling.
                if (isMonitoring) {
                    checkVipAndTrialStatus()
                    // When the check has just called stopMonitoring, vipCheckHandler is already
                    // null here, so this ?. call does nothing and the loop ends; otherwise the
                    // next check is queued 60 s later, even after a logged exception.
                    vipCheckHandler?.postDelayed(this, VIP_CHECK_INTERVAL)
                }
            }
        }
        // post runs the first check on the next pass of the main loop instead of waiting a full
        // interval.
        vipCheckHandler?.post(vipCheckRunnable!!)
        Log.d("HybridMonitoring", "✅ 已启动VIP/试用期状态定期检查（每60秒）")
    }
    
    /**
     * 检查VIP和试用期状态
     * 如果VIP和试用期都过期，停止监控服务
     */
    private fun checkVipAndTrialStatus() {
        // Both helper calls sit inside the try, so an exception is logged and leads to no
        // decision; the service keeps running and the next scheduled check tries again.
        try {
            val hasVip = VipHelper.hasValidVip(this)
            val hasTrial = VipHelper.hasActiveTrial(this)
            
            Log.d("HybridMonitoring", "🔍 VIP状态检查: hasVip=$hasVip, hasTrial=$hasTrial")
            
            // Stops only when neither holds: hasVip=false with hasTrial=true keeps monitoring.
            if (!hasVip && !hasTrial) {
                Log.w("HybridMonitoring", "⚠️ VIP和试用期都已过期，停止监控服务")
                
                // 发送VIP过期广播
                val intent = Intent("com.OBRENEX.YSD.PDB.VIP_EXPIRED")
                // Sent before the teardown, so receivers of this action learn why monitoring
                // ended.
                sendBroadcast(intent)
                
                // 停止监控
                stopMonitoring()
                @Suppress("DEPRECATION")
                stopForeground(true)
                // Mirrors the stop-action teardown; stopSelf then leads to onDestroy, which calls
                // stopMonitoring again.
                stopSelf()
            }
        } catch (e: Exception) {
            Log.e("HybridMonitoring", "检查VIP状态失败: ${e.message}", e)
        }
    }

    /**
     * 启动轮询模式
     */
    private fun startPollingMode() {
        // Removes the runnable queued by an earlier start, so repeated starts never leave two
        // polls chaining at 500 ms.
        pollingRunnable?.let { pollingHandler?.removeCallbacks(it) }
        pollingHandler = Handler(Looper.getMainLooper())
        pollingRunnable = object : Runnable {
            override fun run() {
                if (isMonitoring) {
                    checkPermissionsPolling()
                    // Rescheduled after checkPermissionsPolling returns; that method catches its
                    // own exceptions, so a failing poll does not break the chain.
                    pollingHandler?.postDelayed(this, POLLING_INTERVAL)
                }
            }
        }
        // The first poll runs on the next main-loop pass; all polling, including the AppOps
        // reflection, happens on the main thread.
        pollingHandler?.post(pollingRunnable!!)
    }

    /**
     * 轮询检查权限使用情况
     * 只检查最近3秒内仍在前台的应用，AppOps 判定最近60秒内的权限使用
     */
    private fun checkPermissionsPolling() {
        // Each pass rebuilds the UI list from scratch and updates the dedupe cache; the outer try
        // turns a failure outside the per-package checks into a logged skip of the whole pass.
        try {
            // 统一使用 System.currentTimeMillis() 计算所有时间
            val now = System.currentTimeMillis()
            // The query covers the last 5 s, while the filter below keeps only resumes under 3 s
            // old, so a RESUMED event 3 to 5 s old is read and then dropped.
            val detectionWindowMs = 5000L  // 5秒事件查询窗口
            val startTime = now - detectionWindowMs

            // 判断无障碍是否开启
            val isAccessibilityEnabled = try {
                // Read once for the log line only; the decision about repository writes reads this
                // again for each package further down.
                AccessibilityMonitorService.isServiceRunning()
            } catch (e: Exception) { false }

            Log.d("HybridMonitoring", "🔍 开始轮询检查 (无障碍: ${if (isAccessibilityEnabled) "开启" else "关闭"})")

            // 使用UsageStats事件流判断"正在用"
            val usageEvents = usageStatsManager.queryEvents(startTime, now)
            val activeApps = mutableMapOf<String, Long>() // packageName -> 最后事件时间戳
            val event = UsageEvents.Event()
            var eventCount = 0

            // Trace: RESUMED at now-4000, PAUSED at now-3500 and RESUMED at now-1000 leave
            // now-1000 in the map; ending with PAUSED would leave the package out.
            while (usageEvents.getNextEvent(event)) {
                eventCount++
                when (event.eventType) {
                    UsageEvents.Event.ACTIVITY_RESUMED -> {
                        // 记录进入前台的事件时间戳
                        val pkgName = event.packageName
                        activeApps[pkgName] = event.timeStamp
                        // Every RESUMED event is also copied into
                        // ReliableMonitoringService.appLastOpenTime, including packages that the 3
                        // s filter or the skip rules below drop.
                        ReliableMonitoringService.appLastOpenTime[pkgName] = event.timeStamp
                    }
                    UsageEvents.Event.ACTIVITY_PAUSED -> {
                        // 退到后台的应用不再视为正在使用
                        activeApps.remove(event.packageName)
                    }
                }
            }

            Log.d("HybridMonitoring", "📊 UsageStats事件数: $eventCount, 活跃应用数: ${activeApps.size}")

            // 只在事件流时间戳在最近3秒内才算"正在用"
            val recentActiveApps = activeApps.filter { (_, lastEventTime) ->
                now - lastEventTime < 3000
            }

            // With now=10000, a resume at 7500 (2.5 s ago) passes and one at 6800 (3.2 s ago) does
            // not; an app that stayed in front without a newer RESUMED event in the window is
            // excluded as well.
            Log.d("HybridMonitoring", "✅ 发现 ${recentActiveApps.size} 个当前活跃的应用（最近3秒内）")
            if (recentActiveApps.isNotEmpty()) {
                Log.d("HybridMonitoring", "   应用列表: ${recentActiveApps.keys.joinToString(", ")}")
            }

            // Collects each package still using at least one permission on this pass; it becomes
            // currentUsageList after the loop.
            val appList = mutableListOf<AppUsage>()

            // 对每个"正在用"的应用检查权限
            for ((packageName, lastEventTime) in recentActiveApps) {
                // Per-package try: a missing package (getApplicationInfo throws) or any other
                // failure skips only that package.
                try {
                    // 跳过本应用和系统包名前缀
                    if (packageName == applicationContext.packageName) continue
                    // These are plain string prefixes, so "android" matches any package name that
                    // begins with those letters.
                    if (packageName.startsWith("com.android.")) continue
                    if (packageName.startsWith("com.google.android.")) continue
                    if (packageName.startsWith("android")) continue

                    // Skipped packages never enter lastDetectedPermissions, so the cleanup after
                    // the loop has nothing to remove for them.
                    if (riskManager.isWhitelistApp(packageName)) continue

                    Log.d("HybridMonitoring", "检查应用: $packageName (${(now - lastEventTime) / 1000.0}秒前活跃)")

                    // The uid from ApplicationInfo goes with the package name into every AppOps
                    // mode check.
                    val appInfo = packageManager.getApplicationInfo(packageName, 0)
                    val uid = appInfo.uid
                    val appName = packageManager.getApplicationLabel(appInfo).toString()

                    // AppOps 判定最近60秒内的使用
                    val cameraUsed = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_CAMERA, uid, packageName, 60000L)
                    // Each permission is a separate wasRecentlyUsed call with a 60000 ms window,
                    // so any access in the last minute counts even if the app is not using it at
                    // this moment.
                    val microphoneUsed = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName, 60000L)
                    // 定位：精确定位或粗略定位
                    val locationUsed = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_FINE_LOCATION, uid, packageName, 60000L) ||
                            wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_COARSE_LOCATION, uid, packageName, 60000L)
                    // 相册读写：Android 13+检测READ_MEDIA_IMAGES/VIDEO，低版本仅READ_EXTERNAL_STORAGE
                    val galleryUsed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // wasRecentlyUsed returns false on its own exceptions, so these two calls
                        // report false instead of throwing when the media ops cannot be read.
                        try {
                            wasRecentlyUsed(appOpsManager, "android:read_media_images", uid, packageName, 60000L) ||
                            wasRecentlyUsed(appOpsManager, "android:read_media_video", uid, packageName, 60000L)
                        } catch (e: Exception) {
                            // 失败时回退到 READ_EXTERNAL_STORAGE
                            wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, uid, packageName, 60000L)
                        }
                    } else {
                        // Android 12及更低：仅READ_EXTERNAL_STORAGE
                        wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, uid, packageName, 60000L)
                    }

                    // Contacts, call log and SMS are each checked through their read op only.
                    val contactsUsed = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_CONTACTS, uid, packageName, 60000L)
                    val callLogUsed = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_CALL_LOG, uid, packageName, 60000L)
                    val smsUsed = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_SMS, uid, packageName, 60000L)

                    // 计算本轮检测结果的"权限集合"（防重复写入）
                    val currentPermissions = mutableSetOf<String>().apply {
                        // These keys must match the ones tested at the repository writes below; a
                        // key renamed in only one place stops that permission's writes.
                        if (cameraUsed) add("camera")
                        if (microphoneUsed) add("microphone")
                        if (locationUsed) add("location")
                        if (galleryUsed) add("gallery")
                        if (contactsUsed) add("contacts")
                        if (callLogUsed) add("call_log")
                        if (smsUsed) add("sms")
                    }

                    // 去重逻辑：对比上次权限集合
                    val lastPermissions = lastDetectedPermissions[packageName] ?: emptySet()
                    // Set equality ignores order: {camera, location} against {location, camera} is
                    // unchanged, so an app that keeps the same permissions is recorded once until
                    // its set changes or it leaves the active list.
                    val isPermissionChanged = currentPermissions != lastPermissions

                    if (isPermissionChanged) {
                        // 更新去重缓存
                        if (currentPermissions.isNotEmpty()) {
                            // Only non-empty sets are cached; an empty result removes the entry,
                            // so a later use counts every permission as new.
                            lastDetectedPermissions[packageName] = currentPermissions
                        } else {
                            lastDetectedPermissions.remove(packageName)
                        }

                        if (currentPermissions.isEmpty()) {
                            // 停止使用权限
                            Log.d("HybridMonitoring", "📴 $appName 停止使用权限")
                            // continue comes before appList.add, so an app that stopped using all
                            // permissions drops out of currentUsageList on this pass.
                            continue
                        }

                        // 获取图标
                        val icon = try {
                            // A failed icon lookup only loses the icon; the entry is still shown.
                            packageManager.getApplicationIcon(packageName)
                        } catch (e: Exception) { null }

                        // 更新 currentUsageList（UI实时展示）
                        val usage: AppUsage
                        // Declared outside the try and assigned inside it, so the repository
                        // writes after the try can read them.
                        val addedPermissions: Set<String>
                        try {
                            usage = AppUsage(
                                packageName = packageName,
                                appName = appName,
                                appIcon = icon,
                                isUsingCamera = cameraUsed,
                                isUsingMicrophone = microphoneUsed,
                                isUsingLocation = locationUsed,
                                isUsingGallery = galleryUsed,
                                isUsingContacts = contactsUsed,
                                isUsingCallLog = callLogUsed,
                                isUsingSMS = smsUsed,
                                lastActiveTime = now
                            )
                            // Added before the addedPermissions check, so a changed, non-empty set
                            // updates the UI even when nothing new is recorded.
                            appList.add(usage)

                            // 仅在新增权限时写入历史记录和数据库，防重复写
                            addedPermissions = currentPermissions - lastPermissions
                            // Last {camera, microphone} and current {camera} give an empty
                            // difference: the app stays visible but gets no history entry or
                            // write; last {camera} and current {camera, sms} give {sms}.
                            if (addedPermissions.isEmpty()) continue
                            // History gets the full usage with all current flags, while the
                            // repository writes below cover only the added permissions.
                            addToHistory(usage)
                        } catch (e: Exception) { continue }

                        // 无障碍关闭时，由轮询负责写入数据库
                        val isAccessibilityRunning = try {
                            // Read for each package, so writes follow the accessibility service's
                            // current state; while it reports running, this service only updates
                            // the UI list and history.
                            AccessibilityMonitorService.isServiceRunning()
                        } catch (e: Exception) { false }
                        if (!isAccessibilityRunning) {
                            // One try covers all seven writes, so an exception in one skips the
                            // rest for this package; the cache already holds the new set, so those
                            // skipped writes are not retried on later passes.
                            try {
                                // Its negation is passed as the last argument of every write
                                // below.
                                val isCurrentlyForeground = enhancedMonitor.isAppInForeground(packageName)
                                Log.d("HybridMonitoring", "💾 写入数据库: $appName (前台: $isCurrentlyForeground, 权限: ${addedPermissions.joinToString(",")})")

                                // 仅对新增的权限类型进行数据库写入
                                if ("camera" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.CAMERA, !isCurrentlyForeground)
                                if ("microphone" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.MICROPHONE, !isCurrentlyForeground)
                                if ("location" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.LOCATION, !isCurrentlyForeground)
                                if ("gallery" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.GALLERY, !isCurrentlyForeground)
                                if ("contacts" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.CONTACTS, !isCurrentlyForeground)
                                if ("call_log" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.CALL_LOG, !isCurrentlyForeground)
                                if ("sms" in addedPermissions) historyRepository.forceStableWrite(packageName, appName, DeviceType.SMS, !isCurrentlyForeground)
                            } catch (e: Exception) { /* 忽略单条写入错误 */ }
                        }
                    } else if (currentPermissions.isNotEmpty()) {
                        // 权限集合未变化但仍在使用：维持UI展示（不写历史/数据库）
                        val icon = try {
                            packageManager.getApplicationIcon(packageName)
                        } catch (e: Exception) { null }
                        try {
                            // Rebuilt on each pass with lastActiveTime set to now; this branch
                            // writes neither history nor the repository.
                            appList.add(AppUsage(
                                packageName = packageName,
                                appName = appName,
                                appIcon = icon,
                                isUsingCamera = cameraUsed,
                                isUsingMicrophone = microphoneUsed,
                                isUsingLocation = locationUsed,
                                isUsingGallery = galleryUsed,
                                isUsingContacts = contactsUsed,
                                isUsingCallLog = callLogUsed,
                                isUsingSMS = smsUsed,
                                lastActiveTime = now
                            ))
                        } catch (e: Exception) { /* 忽略UI展示错误 */ }
                    }
                } catch (e: Exception) {
                    // 忽略单个应用检查失败
                }
            }

            // 清理已不在活跃列表中的应用去重状态
            val stoppedApps = lastDetectedPermissions.keys.filter { it !in recentActiveApps.keys }
            // A cached package missing from this pass's recent apps is dropped, so when it returns
            // its whole permission set counts as added and is written again.
            stoppedApps.forEach {
                lastDetectedPermissions.remove(it)
                Log.d("HybridMonitoring", "🧹 清理不活跃应用的权限状态: $it")
            }

            // Assigned once after the loop, so the list is never exposed half-built; the
            // UPDATE_USAGE broadcast follows on every pass, whether or not anything changed.
            currentUsageList = appList

            // 发送广播更新UI
            sendBroadcast(Intent("com.OBRENEX.YSD.PDB.UPDATE_USAGE"))

        } catch (e: Exception) {
            // Reached for failures outside the per-package try, such as the UsageStats query; the
            // next poll is still scheduled.
            Log.e("HybridMonitoring", "轮询检查失败", e)
        }
    }

    /**
     * 辅助信号（可选）：在 API 29+ 监听 AppOps 活跃变更。
     * - 不参与去重与停止判定，仅向 ReliableMonitoringService 写入信号时间。
     * - 注册失败时记录日志并继续使用轮询。
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun setupActiveListeners() {
        // One listener covers all ten ops; if registration throws, the method logs and returns
        // before the activeListenerEnabled flag is set.
        try {
            val ops = arrayOf(
                // 核心隐私权限
                android.app.AppOpsManager.OPSTR_CAMERA,
                android.app.AppOpsManager.OPSTR_RECORD_AUDIO,
                // 定位
                android.app.AppOpsManager.OPSTR_FINE_LOCATION,
                android.app.AppOpsManager.OPSTR_COARSE_LOCATION,
                // 通讯录/短信/通话记录
                android.app.AppOpsManager.OPSTR_READ_CONTACTS,
                android.app.AppOpsManager.OPSTR_READ_CALL_LOG,
                android.app.AppOpsManager.OPSTR_READ_SMS,
                // 相册读写：兼容 Android 13 的 MEDIA 权限与旧版本 EXTERNAL_STORAGE
                "android:read_media_images",
                "android:read_media_video",
                android.app.AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE
            )
            // Callbacks are posted to the main looper, so they run on the same thread as polling
            // and the VIP check and never at the same time as them.
            val executor = Executor { r -> Handler(Looper.getMainLooper()).post(r) }
            // A repeated start replaces the earlier listener instead of adding a second one.
            activeListener?.let { appOpsManager.stopWatchingActive(it) }
            appOpsManager.startWatchingActive(ops, executor, object : android.app.AppOpsManager.OnOpActiveChangedListener {
                override fun onOpActiveChanged(op: String, uid: Int, packageName: String, active: Boolean) {
                    // Only activations count, and only when AppOps also shows an access within the
                    // last 500 ms, checked through the same reflection as polling.
                    if (!active) return
                    if (!wasRecentlyUsed(appOpsManager, op, uid, packageName, 500L)) return
                    // 设置轻量信号（辅助），不修改核心时间轴
                    try {
                        // Reflection on a static field of ReliableMonitoringService: the signal
                        // time for this package and op is set to now on every callback that passes
                        // the checks above; a missing field or a value of another type is silently
                        // skipped.
                        val reliableClass = Class.forName("com.OBRENEX.YSD.PDB.service.ReliableMonitoringService")
                        val signalField = reliableClass.getDeclaredField("activeOpSignalTime")
                        signalField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        val signalTimes = signalField.get(null) as MutableMap<String, MutableMap<String, Long>>
                        val byPkg = signalTimes.getOrPut(packageName) { mutableMapOf() }
                        byPkg[op] = System.currentTimeMillis()
                    } catch (_: Exception) { }

                    // 去重：同 pkg+op 500ms 内仅一次
                    try {
                        // Throttle on lastOpAccessTime: a stored 1000 and a callback at 1300 (300
                        // ms) return without updating; one at 1600 (600 ms) stores 1600. The
                        // signal time above was written either way.
                        val reliableClass = Class.forName("com.OBRENEX.YSD.PDB.service.ReliableMonitoringService")
                        val lastAccessField = reliableClass.getDeclaredField("lastOpAccessTime")
                        lastAccessField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        val lastAccessTimes = lastAccessField.get(null) as MutableMap<String, MutableMap<String, Long>>
                        val now = System.currentTimeMillis()
                        val pkgOps = lastAccessTimes.getOrPut(packageName) { mutableMapOf() }
                        val last = pkgOps[op] ?: 0L
                        if (now - last < 500L) return
                        pkgOps[op] = now
                    } catch (_: Exception) { }
                }
            }.also { activeListener = it })
            Log.d("HybridMonitoring", "✅ 已注册 AppOps 活跃监听")
        } catch (e: Exception) {
            // 出错不影响主流程
            Log.w("HybridMonitoring", "注册 AppOps 活跃监听失败，继续使用轮询兜底", e)
            // This early return leaves activeListenerEnabled untouched when registration failed.
            return
        }

        // 标记活跃监听已开启
        try {
            // Sets the static activeListenerEnabled field of ReliableMonitoringService to true
            // once registration succeeded; reflection errors are ignored.
            val reliableClass = Class.forName("com.OBRENEX.YSD.PDB.service.ReliableMonitoringService")
            val enabledField = reliableClass.getDeclaredField("activeListenerEnabled")
            enabledField.isAccessible = true
            enabledField.setBoolean(null, true)
        } catch (_: Exception) { }
    }

    /**
     * Returns the AppOps mode for op, uid and package, using unsafeCheckOpNoThrow on API 29+ and
     * the deprecated checkOpNoThrow below that; any exception maps to MODE_IGNORED.
     */
    private fun checkAppOp(appOpsManager: AppOpsManager, opStr: String, uid: Int, packageName: String): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(opStr, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOpsManager.checkOpNoThrow(opStr, uid, packageName)
            }
        } catch (e: Exception) {
            AppOpsManager.MODE_IGNORED
        }
    }

    /**
     * AppOps 判定：权限处于允许状态，且最近一次访问（前台或后台）在 timeWindowMs 内（Android SDK 29+）
     */
    private fun wasRecentlyUsed(
        appOpsManager: AppOpsManager,
        opStr: String,
        uid: Int,
        packageName: String,
        timeWindowMs: Long
    ): Boolean {
        // Two gates: the op mode must be MODE_ALLOWED, then a recorded access must fall within
        // timeWindowMs; below API 29 only the first gate runs and the method returns false after
        // it.
        return try {
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(opStr, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOpsManager.checkOpNoThrow(opStr, uid, packageName)
            }

            if (mode != AppOpsManager.MODE_ALLOWED) return false

            // 通过反射读取该应用此操作的最近访问时间
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // getPackagesForOps is reached through reflection; its result can list many
                // packages, so the package name is matched below, while uid is used only in the
                // mode check above.
                val getPackagesForOps = android.app.AppOpsManager::class.java
                    .getMethod("getPackagesForOps", Array<String>::class.java)
                @Suppress("UNCHECKED_CAST")
                val packagesForOps = getPackagesForOps.invoke(appOpsManager, arrayOf(opStr)) as? List<Any?>
                val now = System.currentTimeMillis()
                packagesForOps?.forEach { pkgOps ->
                    if (pkgOps == null) return@forEach
                    val clazz = pkgOps.javaClass
                    // Entries are read through getter names by reflection: a null or wrongly typed
                    // value skips that entry, while a missing method throws and ends the whole
                    // check as false through the outer catch.
                    val pkgName = clazz.getMethod("getPackageName").invoke(pkgOps) as? String ?: return@forEach
                    if (pkgName != packageName) return@forEach
                    val ops = clazz.getMethod("getOps").invoke(pkgOps) as? List<Any?> ?: return@forEach
                    for (opEntry in ops) {
                        if (opEntry == null) continue
                        val opClazz = opEntry.javaClass
                        val opString = opClazz.getMethod("getOpStr").invoke(opEntry) as? String ?: continue
                        if (opString != opStr) continue
                        val fgMethod = opClazz.getMethod("getLastAccessForegroundTime")
                        val bgMethod = opClazz.getMethod("getLastAccessBackgroundTime")
                        val fg = (fgMethod.invoke(opEntry) as? Long) ?: 0L
                        val bg = (bgMethod.invoke(opEntry) as? Long) ?: 0L
                        // Takes whichever of foreground or background access is later: now=100000,
                        // fg=30000 and bg=45000 give 45000, 55000 ms ago, so true for a 60000
                        // window and false for 500; a time of 0 counts as no access.
                        val lastAccessTime = max(fg, bg)
                        if (lastAccessTime > 0L && now - lastAccessTime <= timeWindowMs) {
                            return true
                        }
                    }
                }
            }

            // 未找到时间窗口内的访问记录
            false
        } catch (e: Exception) {
            // Any reflection or AppOps failure reads as not used.
            false
        }
    }

    /**
     * 停止监控
     * 停止轮询和VIP检查，清空当前使用列表和去重缓存（不清空历史记录）
     */
    private fun stopMonitoring() {
        // 停止轮询
        pollingRunnable?.let { pollingHandler?.removeCallbacks(it) }
        // Nulling the handler also turns an in-flight runnable's postDelayed into a no-op, so the
        // loop cannot reschedule itself after this.
        pollingHandler = null
        pollingRunnable = null

        // 停止VIP状态检查
        vipCheckRunnable?.let { vipCheckHandler?.removeCallbacks(it) }
        vipCheckHandler = null
        vipCheckRunnable = null

        // 注销 AppOps 活跃监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) activeListener?.let { appOpsManager.stopWatchingActive(it) }
        // Cleared on every SDK level so a later start holds no stale reference; unregistering
        // happens only on API 29+, the only level where registration takes place.
        activeListener = null

        // 清空当前使用列表
        currentUsageList.clear()

        // 清理去重缓存
        lastDetectedPermissions.clear()

        // History and the repository are left as they are; a following start rebuilds the UI list
        // and the dedupe cache from empty, so all current permissions count as new again.
        Log.d("HybridMonitoring", "🧹 监控服务已清理")
    }
}
