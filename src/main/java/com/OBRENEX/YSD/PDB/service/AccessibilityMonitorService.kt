/*
 * Watches app window changes through accessibility events and asks AppOps which sensitive
 * operations each non-system, non-whitelisted app used in the last two seconds. A window change
 * marks the package active and foreground, resets its stored permission set and checks it at once.
 * Content changes recheck it only while its last window change is under three seconds old. Each
 * check compares the current set with the stored one, writes newly seen permissions to history,
 * refreshes a shared AppUsage map and broadcasts an update. Companion fields expose this state to
 * other code, and onDestroy resets them.
 */
package com.OBRENEX.YSD.PDB.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.util.EnhancedPermissionMonitor
import com.OBRENEX.YSD.PDB.util.RiskManager
import android.content.pm.PackageManager
import java.util.concurrent.ConcurrentHashMap

class AccessibilityMonitorService : AccessibilityService() {


    
    /**
     * These are set in onCreate; reaching any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appOpsManager: AppOpsManager
    private lateinit var packageManager: PackageManager
    private lateinit var notificationManager: NotificationManager
    private lateinit var historyRepository: UsageHistoryRepository
    private lateinit var enhancedMonitor: EnhancedPermissionMonitor
    
    // 活跃应用管理
    private val activeApps = ConcurrentHashMap<String, Long>()
    /**
     * Holds the last non-empty permission set seen per package, which is how a check tells new
     * permissions from ones already recorded.
     */
    private val detectedPermissions = ConcurrentHashMap<String, Set<String>>()
    
    // 服务生命周期状态
    companion object {
        // True only between onCreate and onDestroy, and only this class can change it.
        var isServiceRunning: Boolean = false
            private set
        // The property's own JVM getter is already named isServiceRunning(), so this function
        // needs a different JVM name to avoid a signature clash.
        @JvmName("isServiceRunningNow") fun isServiceRunning(): Boolean = isServiceRunning
        // Gates every history write. onCreate and onServiceConnected set it true and onDestroy
        // sets it false, but its setter is public, so other code can switch writes off.
        @JvmStatic
        var allowWriteToHistory: Boolean = false
        // Updated only after a whole batch of history writes finishes without an exception.
        @JvmStatic
        var lastWriteAt: Long = 0L
        // 当前活跃应用状态
        val currentActiveApps = mutableMapOf<String, AppUsage>()
        // Holds the package of the latest window-state change, outside this app and the system UI.
        var currentActivePackage: String? = null
            private set
        
        private const val TAG = "AccessibilityMonitor"


        // Example: a window change at t=0 makes a content change at t=2500 run a check, while one
        // at t=3500 is ignored.
        private const val ACTIVE_APP_TIMEOUT = 3000L
        private const val NOTIFICATION_CHANNEL_ID = "accessibility_monitor_channel"
    }
    
    /**
     * The managers must be assigned before createNotificationChannel, which uses
     * notificationManager.
     */
    override fun onCreate() {
        super.onCreate()
        appOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        packageManager = applicationContext.packageManager
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        
        createNotificationChannel()
        isServiceRunning = true
        allowWriteToHistory = true
        historyRepository = UsageHistoryRepository(applicationContext)
        enhancedMonitor = EnhancedPermissionMonitor(applicationContext)
    }
    
    /**
     * Setting serviceInfo here replaces the configuration at runtime, and notificationTimeout
     * batches events of one type to at most one per 100 ms.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        
        // 配置无障碍服务
        val info = AccessibilityServiceInfo().apply {
            eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED or
                        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED or
                        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS or
                   AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                   AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
            notificationTimeout = 100
        }
        
        serviceInfo = info
        Log.d(TAG, "辅助功能服务已连接")
        // 服务连接即允许写入历史
        allowWriteToHistory = true
        // A failure to send the broadcast is swallowed so the connection itself still completes.
        try { sendBroadcast(Intent("com.OBRENEX.YSD.PDB.A11Y_CONNECTED")) } catch (_: Exception) {}
    }
    
    /**
     * Clicks are subscribed to in onServiceConnected but have no branch here, so they are dropped.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        
        // Events without a source package cannot be tied to an app and are dropped.
        val packageName = event.packageName?.toString() ?: return
        val eventType = event.eventType
        
        // 过滤本应用和系统界面
        if (packageName == applicationContext.packageName || 
            packageName.startsWith("com.android.systemui")) {
            return
        }
        
        when (eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                handleWindowChange(packageName)
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> {
                // Content changes arrive often, so only packages with a recent window change are
                // checked.
                if (isAppActive(packageName)) {
                    checkPermissionsForApp(packageName)
                }
            }
        }
    }
    
    /**
     * The stored set is cleared before the permission check, so the window change itself counts
     * every current permission afresh and later content-change events see them as known.
     */
    private fun handleWindowChange(packageName: String) {
        // 更新活跃应用
        activeApps[packageName] = System.currentTimeMillis()
        // 记录当前前台包名
        currentActivePackage = packageName
        // 记录最后打开时间
        val now = System.currentTimeMillis()
        // Shared map owned by ReliableMonitoringService; a window change always refreshes the
        // entry, while a later check refreshes it only for the foreground package.
        ReliableMonitoringService.appLastOpenTime[packageName] = now
        
        // 窗口切换后，强制本轮检测重新统计，避免沿用旧状态
        detectedPermissions.remove(packageName)

        // 立即检查该应用的权限使用
        checkPermissionsForApp(packageName)
        
        // 清理不活跃的应用
        cleanupInactiveApps()
    }
    
    /**
     * Unknown packages count as inactive; the comparison is strict, so an entry exactly 3000 ms
     * old is already inactive.
     */
    private fun isAppActive(packageName: String): Boolean {
        val lastActive = activeApps[packageName] ?: return false
        return System.currentTimeMillis() - lastActive < ACTIVE_APP_TIMEOUT
    }
    
    /**
     * Removes only entries older than 3000 ms, so one exactly 3000 ms old stays stored even though
     * isAppActive already rejects it.
     */
    private fun cleanupInactiveApps() {
        val currentTime = System.currentTimeMillis()
        activeApps.entries.removeAll { (_, lastActive) ->
            currentTime - lastActive > ACTIVE_APP_TIMEOUT
        }
    }
    
    /**
     * Skips system and whitelisted packages, builds the set of operations used within two seconds,
     * writes only newly appeared ones to history, then publishes the full set. Any exception, such
     * as an uninstalled package, ends in the outer catch and is only logged.
     */
    private fun checkPermissionsForApp(packageName: String) {
        try {
            // 过滤系统/白名单
            if (isSystemPackage(packageName)) return
            if (RiskManager(applicationContext).isWhitelistApp(packageName)) return

            // 准备应用信息
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            val appName: String = packageManager.getApplicationLabel(appInfo).toString()
            val uid: Int = appInfo.uid
            // An operation counts only if its last recorded access is at most 2000 ms before now.
            val checkWindowMs = 2000L

            // 基于 AppOps 的权限活跃检测
            val currentPermissions = mutableSetOf<String>()
            if (wasUsedRecently(AppOpsManager.OPSTR_CAMERA, uid, packageName, checkWindowMs)) currentPermissions.add("CAMERA")
            if (wasUsedRecently(AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName, checkWindowMs)) currentPermissions.add("MICROPHONE")
            // Fine and coarse location both map to the single LOCATION label.
            if (wasUsedRecently(AppOpsManager.OPSTR_FINE_LOCATION, uid, packageName, checkWindowMs) ||
                wasUsedRecently(AppOpsManager.OPSTR_COARSE_LOCATION, uid, packageName, checkWindowMs)) currentPermissions.add("LOCATION")
            // STORAGE is recorded in history and shown in the UI as the GALLERY device type.
            if (wasUsedRecently(AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, uid, packageName, checkWindowMs)) currentPermissions.add("STORAGE")
            if (wasUsedRecently(AppOpsManager.OPSTR_READ_CONTACTS, uid, packageName, checkWindowMs)) currentPermissions.add("CONTACTS")
            if (wasUsedRecently(AppOpsManager.OPSTR_READ_CALL_LOG, uid, packageName, checkWindowMs)) currentPermissions.add("CALL_LOG")
            if (wasUsedRecently(AppOpsManager.OPSTR_READ_SMS, uid, packageName, checkWindowMs)) currentPermissions.add("SMS")

            // 若没有活跃权限，清理并返回
            if (currentPermissions.isEmpty()) {
                // Clearing the stored set means the next non-empty check treats every permission
                // as new and writes it again.
                currentActiveApps.remove(packageName)
                detectedPermissions.remove(packageName)
                return
            }

            // 计算新增权限
            val previousPermissions = detectedPermissions[packageName] ?: emptySet()
            // Example: stored {CAMERA}, current {CAMERA, MICROPHONE}, so only MICROPHONE is
            // written; current {CAMERA} alone gives an empty difference and no write.
            val newPermissions = currentPermissions - previousPermissions
            if (currentPermissions != previousPermissions) {
                // The stored set follows the current one, so a permission that drops out and
                // returns counts as new again.
                detectedPermissions[packageName] = currentPermissions.toMutableSet()
            }

            // 写入历史（仅在新增权限时触发，一次事件即可）
            if (newPermissions.isNotEmpty()) {
                // If the foreground query throws, the app is taken as foreground, so writes pass
                // false for the background argument.
                val inForeground = try { enhancedMonitor.isAppInForeground(packageName) } catch (_: Exception) { true }
                if (allowWriteToHistory) {
                    // 任一写入失败即停止，且不更新写入时间
                    try {
                        // The stored set was already updated above, so permissions whose write
                        // failed are not retried until they drop out and reappear.
                        newPermissions.forEach { perm ->
                            when (perm) {
                                "CAMERA" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.CAMERA, !inForeground)
                                "MICROPHONE" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.MICROPHONE, !inForeground)
                                "LOCATION" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.LOCATION, !inForeground)
                                "STORAGE" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.GALLERY, !inForeground)
                                "CONTACTS" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.CONTACTS, !inForeground)
                                "CALL_LOG" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.CALL_LOG, !inForeground)
                                "SMS" -> historyRepository.forceStableWrite(packageName, appName, com.OBRENEX.YSD.PDB.model.DeviceType.SMS, !inForeground)
                            }
                        }
                        lastWriteAt = System.currentTimeMillis()
                    } catch (_: Exception) {}
                }
            }

            // 刷新 UI 映射：始终用完整权限集合刷新，避免展示清零
            val appIcon: Drawable? = try {
                // A missing icon leaves appIcon null instead of aborting the check.
                packageManager.getApplicationIcon(packageName)
            } catch (_: Exception) { null }
            // Built from the full current set, not just the new permissions, so the shown state
            // matches what AppOps reports now.
            val appUsage = com.OBRENEX.YSD.PDB.model.AppUsage(
                packageName = packageName,
                appName = appName,
                appIcon = appIcon,
                isUsingCamera = currentPermissions.contains("CAMERA"),
                isUsingMicrophone = currentPermissions.contains("MICROPHONE"),
                isUsingLocation = currentPermissions.contains("LOCATION"),
                isUsingGallery = currentPermissions.contains("STORAGE"),
                isUsingContacts = currentPermissions.contains("CONTACTS"),
                isUsingCallLog = currentPermissions.contains("CALL_LOG"),
                isUsingSMS = currentPermissions.contains("SMS"),
                lastActiveTime = System.currentTimeMillis()
            )
            // Overwrites any earlier entry, so each package has one AppUsage holding its latest
            // check.
            currentActiveApps[packageName] = appUsage

            // 更新最后打开时间映射
            val nowTs = System.currentTimeMillis()
            // Background checks of another package must not move that package's last-open time.
            if (currentActivePackage == packageName) {
                ReliableMonitoringService.appLastOpenTime[packageName] = nowTs
            }

            // 发送广播更新UI
            sendBroadcast(Intent("com.OBRENEX.YSD.PDB.ACCESSIBILITY_UPDATE"))

            Log.d(TAG, "检测到 $appName 使用权限: $currentPermissions")
        } catch (e: Exception) {
            // Errors are logged and never rethrown, so one bad package does not stop event
            // handling.
            Log.e(TAG, "检查应用权限失败: $packageName", e)
        }
    }
    
    /**
     * The FLAG_SYSTEM check comes first; if the lookup fails or the flag is clear, the name is
     * matched against vendor prefixes.
     */
    private fun isSystemPackage(pkg: String): Boolean {
        try {
            val info = packageManager.getApplicationInfo(pkg, 0)
            if ((info.flags and ApplicationInfo.FLAG_SYSTEM) != 0) return true
        } catch (_: Exception) {}
        // Matching uses startsWith, so the bare "android" entry also covers any name that begins
        // with those letters.
        val systemPrefixes = listOf(
            "android",
            "com.android.",
            "com.google.android.",
            "com.huawei.",
            "com.miui.",
            "com.coloros.",
            "com.vivo.",
            "com.oppo.",
            "com.samsung.",
            "com.meizu.",
            "com.oneplus.",
            "com.realme.",
            "com.motorola.",
            "com.lenovo."
        )
        return systemPrefixes.any { pkg.startsWith(it) }
    }

    /**
     * 判定权限是否最近被使用：
     * 1) 优先查询 AppOps 的 lastForeground/BackgroundTime，找到对应条目即以其结果为准
     * 2) 找不到条目或查询失败（API 29+）视为未使用；低于 API 29 回退到 checkOpNoThrow
     */
    private fun wasUsedRecently(op: String, uid: Int, packageName: String, windowMs: Long): Boolean {
        try {
            // Access times are read only on Q and later; older releases skip straight to the mode
            // check below.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // getPackagesForOps is looked up by reflection; any failure in this block drops
                // through to the "not used" answer below.
                val m = AppOpsManager::class.java.getMethod("getPackagesForOps", Array<String>::class.java)
                // A result that is not a List leaves packagesForOps null, so nothing is scanned
                // and the answer falls to false below.
                val packagesForOps = m.invoke(appOpsManager, arrayOf(op)) as? List<*>
                val now = System.currentTimeMillis()
                packagesForOps?.forEach { pkgOps ->
                    if (pkgOps == null) return@forEach
                    val pkg = pkgOps.javaClass.getMethod("getPackageName").invoke(pkgOps) as? String
                    if (pkg != packageName) return@forEach
                    val opEntries = pkgOps.javaClass.getMethod("getOps").invoke(pkgOps) as? List<*> ?: return@forEach
                    opEntries.forEach { entryObj ->
                        if (entryObj == null) return@forEach
                        val opStr = entryObj.javaClass.getMethod("getOpStr").invoke(entryObj) as? String
                        if (opStr != op) return@forEach
                        val getFg = entryObj.javaClass.getMethod("getLastAccessForegroundTime")
                        val getBg = entryObj.javaClass.getMethod("getLastAccessBackgroundTime")
                        // A missing or non-Long time is treated as 0, meaning never accessed.
                        val tFg = (getFg.invoke(entryObj) as? Long) ?: 0L
                        val tBg = (getBg.invoke(entryObj) as? Long) ?: 0L
                        val t = maxOf(tFg, tBg)
                        // This return leaves wasUsedRecently itself through the inline forEach, so
                        // the first matching entry decides. Example: now=10000 and t=8500 give
                        // 1500 ≤ 2000, so true; t=0 gives false.
                        return t > 0 && now - t <= windowMs
                    }
                }
            }
        } catch (_: Exception) {
            // 反射失败则继续走下方判定
        }

        // On Q and later only a recorded access time counts: a failed lookup or no entry for this
        // package and op means no recent use, whatever the op's mode.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) return false
        // Below Q no access time can be read; the result reflects the op's mode being
        // MODE_ALLOWED, not a timed access.
        return try {
            // A permanently allowed op returns true on every check, so older releases report it as
            // used whenever the app is checked.
            appOpsManager.checkOpNoThrow(op, uid, packageName) == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) { false }
    }
    
    /**
     * Creates the channel with high importance, no sound and vibration on.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "辅助功能监控",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "使用辅助功能进行权限监控"
            setSound(null, null)
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * An interruption only logs and leaves all state untouched.
     */
    override fun onInterrupt() {
        Log.d(TAG, "辅助功能服务被中断")
    }
    
    /**
     * Turning writes off and clearing the shared maps keeps other code from reading stale active
     * apps after the service stops.
     */
    override fun onDestroy() {
        super.onDestroy()
        isServiceRunning = false

        allowWriteToHistory = false
        currentActivePackage = null
        activeApps.clear()
        detectedPermissions.clear()
        currentActiveApps.clear()
        Log.d(TAG, "辅助功能服务已停止")
    }
}
