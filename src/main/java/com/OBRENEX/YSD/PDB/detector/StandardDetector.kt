/*
 * Polls on an IO coroutine every 500 ms to find which third-party apps used sensitive permissions
 * in the last 30 seconds, and records each newly seen use. Each round reads usage events from the
 * last minute to pick candidate packages, skips system apps and this app, checks which of seven
 * permission groups each package holds, then reads AppOps last-access times by reflection. A
 * concurrent map keeps each package's last non-empty set of in-use types, so only types absent
 * from that set are passed to UsageHistoryRepository, tagged foreground or background by
 * EnhancedPermissionMonitor. start() replaces any running loop; stop() cancels it and clears the
 * map.
 */
package com.OBRENEX.YSD.PDB.detector

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log

import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.util.EnhancedPermissionMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 标准权限检测器 - AppOps 只读方案
 * 
 * - 使用 UsageStatsManager 获取最近活跃的应用
 * - 使用 AppOpsManager 只读检查最后访问时间（不调用 startOp/finishOp）
 * - 通过 forceStableWrite() 写入使用记录
 * 
 * 轮询周期：500ms
 */
class StandardDetector(private val context: Context) {

    private val TAG = "StandardDetector"

    /**
     * If either service lookup returns null, these non-null casts throw, so construction fails
     * instead of the polling loop.
     */
    private val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    private val packageManager: PackageManager = context.packageManager
    private val historyRepository = UsageHistoryRepository(context)
    private val enhancedMonitor = EnhancedPermissionMonitor(context)

    private var detectionJob: Job? = null
    /**
     * stop() cancels only detectionJob and never this scope, which lets a later start() launch on
     * the same scope again.
     */
    private val detectionScope = CoroutineScope(Dispatchers.IO)
    /**
     * Keys are package names and values are type keys such as "camera" or "sms"; a concurrent map
     * is used because the IO loop writes it while stop() may clear it from another thread.
     */
    private val lastDetectedPermissions = java.util.concurrent.ConcurrentHashMap<String, Set<String>>()

    fun start() {
        Log.e(TAG, "════════════════════════════════════════")
        Log.e(TAG, "🚀 标准检测器启动")
        Log.e(TAG, "📱 Android ${android.os.Build.VERSION.SDK_INT}")
        Log.e(TAG, "🎯 使用 UsageStats + AppOps 检测")
        Log.e(TAG, "⏱️ 轮询周期: 0.5秒 (高频检测)")
        Log.e(TAG, "════════════════════════════════════════")

        // Cancelling first leaves a single loop after repeated start() calls; cancel does not
        // wait, so a round already inside checkPermissions may still finish.
        detectionJob?.cancel()
        detectionJob = detectionScope.launch {
            while (isActive) {
                // Catching per round keeps one failure from ending polling, and because delay sits
                // outside the try, its CancellationException still ends the loop on stop().
                try {
                    checkPermissions()
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 检测异常: ${e.message}", e)
                }
                // The pause starts after a round finishes, so the real period is 500 ms plus the
                // time the round took.
                delay(500) // 每 500ms 检查一次（高频轮询）
            }
        }
        Log.e(TAG, "✅ 协程已启动，开始轮询...")
    }

    fun stop() {
        Log.d(TAG, "🛑 标准检测器停止")
        detectionJob?.cancel()
        detectionJob = null
        // With the map empty, every type in use when polling resumes counts as new and is written
        // again.
        lastDetectedPermissions.clear()
    }

    private fun checkPermissions() {
        val currentTime = System.currentTimeMillis()
        // Only packages with a resume or pause event inside this 60-second window become
        // candidates; an app left open longer with no new event is not checked.
        val startTime = currentTime - 60 * 1000 // 最近1分钟

        Log.e(TAG, "🔍 开始检测...")
        
        // 1. 获取最近活跃的应用
        val activeApps = getActiveApps(startTime, currentTime)
        
        Log.e(TAG, "📊 发现 ${activeApps.size} 个活跃应用")
        
        if (activeApps.isEmpty()) {
            Log.e(TAG, "⚠️ 没有活跃应用，跳过本次检测")
            return
        }

        // 2. 检查每个应用的权限使用情况
        Log.e(TAG, "🎯 开始逐个检查应用权限...")
        // The event timestamps are ignored here; only the package names decide which apps are
        // checked.
        for ((packageName, _) in activeApps) {
            Log.e(TAG, "   → 准备检查: $packageName")
            checkAppPermissions(packageName, currentTime)
        }
        Log.e(TAG, "✅ 本轮检测完成")
    }

    /**
     * 获取指定时间范围内活跃的应用
     */
    private fun getActiveApps(startTime: Long, endTime: Long): Map<String, Long> {
        // Each resume or pause event overwrites its package's entry, so the value ends up as that
        // package's last matching event in the queried range.
        val activeApps = mutableMapOf<String, Long>()
        
        try {
            val usageEvents = usageStatsManager.queryEvents(startTime, endTime)
            // One Event instance is refilled by every getNextEvent call, so packageName and
            // timeStamp are copied out before the next read.
            val event = UsageEvents.Event()
            var eventCount = 0
            
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event)
                eventCount++
                
                if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED ||
                    event.eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                    val packageName = event.packageName
                    activeApps[packageName] = event.timeStamp
                }
            }
            
            Log.e(TAG, "   UsageStats事件数: $eventCount")
            Log.e(TAG, "   活跃应用数: ${activeApps.size}")
            if (activeApps.isNotEmpty()) {
                Log.e(TAG, "   应用列表: ${activeApps.keys.joinToString(", ")}")
            }
        } catch (e: Exception) {
            // On failure the map collected so far is returned, possibly empty, and an empty map
            // makes checkPermissions skip the round.
            Log.e(TAG, "❌ 获取活跃应用失败: ${e.message}")
        }
        
        return activeApps
    }

    /**
     * 检查单个应用的权限使用情况
     */
    private fun checkAppPermissions(packageName: String, currentTime: Long) {
        Log.e(TAG, "📍 检查应用: $packageName")
        
        // 跳过系统应用和自己
        if (isSystemApp(packageName)) {
            // The system check uses both the FLAG_SYSTEM bit and package-name prefixes, so a
            // package can be skipped here even when it is not flagged as system.
            Log.e(TAG, "   ⏭️ 跳过系统应用: $packageName")
            return
        }
        if (packageName == context.packageName) {
            Log.e(TAG, "   ⏭️ 跳过自己: $packageName")
            return
        }

        Log.e(TAG, "   ✅ 非系统应用，开始检查权限...")

        try {
            // An uninstalled or unknown package throws here and is caught by the handler at the
            // end of this method, leaving its cache entry unchanged.
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            val appName = packageManager.getApplicationLabel(applicationInfo).toString()
            val uid = applicationInfo.uid

            // 检查应用是否有相关权限
            val hasCamera = packageManager.checkPermission(
                Manifest.permission.CAMERA,
                packageName
            ) == PackageManager.PERMISSION_GRANTED

            val hasMicrophone = packageManager.checkPermission(
                Manifest.permission.RECORD_AUDIO,
                packageName
            ) == PackageManager.PERMISSION_GRANTED

            // Either fine or coarse location counts as granted, but usage is later read only from
            // the fine-location op.
            val hasLocation = packageManager.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                packageName
            ) == PackageManager.PERMISSION_GRANTED ||
                    packageManager.checkPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        packageName
                    ) == PackageManager.PERMISSION_GRANTED

            val hasContacts = packageManager.checkPermission(
                Manifest.permission.READ_CONTACTS,
                packageName
            ) == PackageManager.PERMISSION_GRANTED

            val hasCallLog = packageManager.checkPermission(
                Manifest.permission.READ_CALL_LOG,
                packageName
            ) == PackageManager.PERMISSION_GRANTED

            val hasSms = packageManager.checkPermission(
                Manifest.permission.READ_SMS,
                packageName
            ) == PackageManager.PERMISSION_GRANTED

            // Storage is checked through READ_EXTERNAL_STORAGE, and a hit is later stored as the
            // GALLERY device type.
            val hasStorage = packageManager.checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                packageName
            ) == PackageManager.PERMISSION_GRANTED

            Log.e(TAG, "   📋 权限授予情况:")
            Log.e(TAG, "      相机: $hasCamera, 麦克风: $hasMicrophone, 位置: $hasLocation")
            Log.e(TAG, "      通讯录: $hasContacts, 通话: $hasCallLog, 短信: $hasSms, 存储: $hasStorage")

            // 检查最后访问时间
            val recentUsage = mutableSetOf<String>()

            // An op is queried only when its permission is granted, so a type whose permission is
            // not held can never appear in recentUsage.
            Log.e(TAG, "   🔍 开始检测最近30秒内的权限使用...")

            if (hasCamera) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_CAMERA, uid, packageName)
                Log.e(TAG, "      相机最近使用: $used")
                if (used) recentUsage.add("camera")
            }
            if (hasMicrophone) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_RECORD_AUDIO, uid, packageName)
                Log.e(TAG, "      麦克风最近使用: $used")
                if (used) recentUsage.add("microphone")
            }
            if (hasLocation) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_FINE_LOCATION, uid, packageName)
                Log.e(TAG, "      位置最近使用: $used")
                if (used) recentUsage.add("location")
            }
            if (hasContacts) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_CONTACTS, uid, packageName)
                Log.e(TAG, "      通讯录最近使用: $used")
                if (used) recentUsage.add("contacts")
            }
            if (hasCallLog) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_CALL_LOG, uid, packageName)
                Log.e(TAG, "      通话最近使用: $used")
                if (used) recentUsage.add("call_log")
            }
            if (hasSms) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_SMS, uid, packageName)
                Log.e(TAG, "      短信最近使用: $used")
                if (used) recentUsage.add("sms")
            }
            if (hasStorage) {
                val used = wasRecentlyUsed(appOpsManager, AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE, uid, packageName)
                Log.e(TAG, "      存储最近使用: $used")
                if (used) recentUsage.add("storage")
            }

            Log.e(TAG, "   📊 检测到正在使用的权限: ${if (recentUsage.isEmpty()) "无" else recentUsage.joinToString(", ")}")

            // 检查是否有新的权限使用
            val lastPermissions = lastDetectedPermissions[packageName] ?: emptySet()
            // Example: cached {camera} and current {camera, microphone} give new {microphone}, so
            // only microphone is written, even though camera is still in use.
            val newPermissions = recentUsage - lastPermissions
            // The cache always holds the current set (it is cleared below once nothing is in use),
            // so a type that dropped out and comes back is reported again.
            if (recentUsage.isNotEmpty()) lastDetectedPermissions[packageName] = recentUsage

            // A use that stays active across rounds produces one write, when it first appears, not
            // one per round.
            if (newPermissions.isNotEmpty()) {
                Log.e(TAG, "🎯 检测到权限使用: $appName")
                Log.e(TAG, "   新权限: ${newPermissions.joinToString(", ")}")

                // 获取应用状态
                val isForeground = enhancedMonitor.isAppInForeground(packageName)
                Log.e(TAG, "   前台状态: $isForeground")
                // isForeground comes from EnhancedPermissionMonitor at write time; every type
                // written in this call shares the same flag.
                val isBackground = !isForeground

                // 写入数据库
                writeToDatabase(packageName, appName, newPermissions, isBackground)
            }

            // 如果停止使用了权限，清除缓存
            if (recentUsage.isEmpty() && lastPermissions.isNotEmpty()) {
                lastDetectedPermissions.remove(packageName)
                Log.e(TAG, "📴 $appName 停止使用权限")
            }
            
            Log.e(TAG, "   ✅ 检查完成: $appName")
        } catch (e: Exception) {
            // A failure for one package is logged and the loop moves on to the next package in the
            // same round.
            Log.e(TAG, "   ❌ 检查异常: $packageName - ${e.message}", e)
        }
    }

    /**
     * 检查指定权限的使用情况
     */
    private fun wasRecentlyUsed(
        appOpsManager: AppOpsManager,
        op: String,
        uid: Int,
        packageName: String
    ): Boolean {
        // Returns true only if the op mode is MODE_ALLOWED, the device runs API 29 or higher, a
        // positive last-access time is found and it lies within 30 s; any other mode, such as
        // MODE_FOREGROUND, or any exception gives false.
        return try {
            // 使用 checkOpNoThrow：即使没有权限也不会抛出异常
            val mode = appOpsManager.checkOpNoThrow(
                op,
                uid,
                packageName
            )
            
            // 如果有权限，检查最后访问时间
            if (mode == AppOpsManager.MODE_ALLOWED) {
                // 通过反射检查最后访问时间
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // A result of 0 means no matching entry was found or the reflective read
                    // failed, and both count as not used.
                    val lastAccessTime = getLastAccessTime(appOpsManager, op, uid, packageName)
                    if (lastAccessTime > 0) {
                        val now = System.currentTimeMillis()
                        val elapsed = now - lastAccessTime
                        // Example: last access at now minus 12000 ms gives elapsed 12000, which is
                        // under 30000, so the op counts and the log shows 12 seconds.
                        val isRecent = elapsed < 30000 // 最近30秒内有访问
                        
                        if (isRecent) {
                            Log.d(TAG, "   ✓ $packageName 在 ${elapsed / 1000}秒前使用了 $op")
                        }
                        return isRecent
                    }
                }
            }
            false
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 通过反射获取应用的最后访问时间（只读）
     * 仅用于 Android 10+（API 29+）
     */
    private fun getLastAccessTime(
        appOpsManager: AppOpsManager,
        op: String,
        uid: Int,
        packageName: String
    ): Long {
        // Calls getPackagesForOps with a one-element op array by reflection, finds the entry whose
        // getPackageName equals packageName, then the op entry whose getOpStr equals op, and
        // returns the later of its foreground and background last-access times.
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ 使用 getPackagesForOps
                val packageOpsList = AppOpsManager::class.java.getMethod(
                    "getPackagesForOps",
                    Array<String>::class.java
                ).invoke(appOpsManager, arrayOf(op)) as? List<*>
                
                // forEach is inline, so the return in the inner loop exits getLastAccessTime at
                // the first matching op entry.
                packageOpsList?.forEach { packageOps ->
                    val packageOpsClass = packageOps?.javaClass
                    val pkgOpsPackageName = packageOpsClass?.getMethod("getPackageName")?.invoke(packageOps) as? String
                    if (packageOpsClass != null && pkgOpsPackageName == packageName) {
                        // 使用反射调用 getOps()
                        val opsList = packageOpsClass.getMethod("getOps").invoke(packageOps) as? List<*>
                        opsList?.forEach { opEntry ->
                            val opEntryClass = opEntry?.javaClass
                            val opStr = opEntryClass?.getMethod("getOpStr")?.invoke(opEntry) as? String
                            if (opEntryClass != null && opStr == op) {
                                // 使用反射获取最后访问时间
                                val getLastForegroundTime = opEntryClass.getMethod("getLastAccessForegroundTime")
                                val getLastBackgroundTime = opEntryClass.getMethod("getLastAccessBackgroundTime")
                                
                                // The reflective result is boxed; anything other than a Long falls
                                // back to 0, so the other time decides the maximum.
                                val foregroundTime = getLastForegroundTime.invoke(opEntry) as? Long ?: 0L
                                val backgroundTime = getLastBackgroundTime.invoke(opEntry) as? Long ?: 0L
                                
                                return maxOf(foregroundTime, backgroundTime)
                            }
                        }
                    }
                }
            }
            // No matching package or op entry for this op gives 0.
            0L
        } catch (e: Exception) {
            // A missing hidden method or a refused call lands here and yields 0, treated by the
            // caller as not recently used.
            Log.e(TAG, "获取访问时间失败: $packageName $op", e)
            0L
        }
    }

    /**
     * 写入数据库
     */
    private fun writeToDatabase(
        packageName: String,
        appName: String,
        permissions: Set<String>,
        isBackground: Boolean
    ) {
        // Each type key becomes one forceStableWrite call; the cache was already updated before
        // this call, so types lost to an exception here are not retried while they stay in use.
        try {
            Log.e(TAG, "💾 写入数据库: $appName (后台: $isBackground)")
            // return@forEach skips an unknown key and moves on to the next one; it does not end
            // the loop or the method.
            permissions.forEach { permissionType ->
                val deviceType = when (permissionType) {
                    "camera" -> com.OBRENEX.YSD.PDB.model.DeviceType.CAMERA
                    "microphone" -> com.OBRENEX.YSD.PDB.model.DeviceType.MICROPHONE
                    "location" -> com.OBRENEX.YSD.PDB.model.DeviceType.LOCATION
                    "contacts" -> com.OBRENEX.YSD.PDB.model.DeviceType.CONTACTS
                    "call_log" -> com.OBRENEX.YSD.PDB.model.DeviceType.CALL_LOG
                    "sms" -> com.OBRENEX.YSD.PDB.model.DeviceType.SMS
                    "storage" -> com.OBRENEX.YSD.PDB.model.DeviceType.GALLERY
                    else -> return@forEach
                }

                // 使用现有的 forceStableWrite 方法
                historyRepository.forceStableWrite(
                    packageName,
                    appName,
                    deviceType,
                    isBackground
                )
            }
            Log.e(TAG, "✅ 写入成功: ${permissions.size} 条记录")
        } catch (e: Exception) {
            // A thrown write stops the remaining types in this batch; earlier writes in the same
            // batch are not undone here.
            Log.e(TAG, "❌ 写入数据库失败: ${e.message}", e)
        }
    }

    /**
     * 判断是否为系统应用
     */
    private fun isSystemApp(packageName: String): Boolean {
        // Example: "com.google.android.youtube" counts as system through its prefix even without
        // FLAG_SYSTEM, and the "android" prefix also matches any package whose name begins with
        // those letters.
        val isSystem = try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: Exception) {
            // A failed lookup only drops the flag test; the prefix checks below still apply.
            false
        }

        // 额外检查：常见系统应用包名前缀
        return isSystem || packageName.startsWith("com.android.") ||
                packageName.startsWith("com.google.android.") ||
                packageName.startsWith("android")
    }
}
