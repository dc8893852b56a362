/*
 * Tracks how often each app uses sensitive device features and flags usage patterns that look
 * abnormal. Each use recorded through recordPermissionUsage goes into a table keyed by package and
 * feature. getPermissionFrequency turns that table into an hourly rate. detectAnomalies and
 * getHighRiskApps combine that rate with the current local hour and with the foreground app, which
 * is read from usage events. The foreground answer is cached for five seconds in two fields that
 * every foreground check shares, and cleanupOldData drops table entries that have not been touched
 * for seven days.
 */
package com.OBRENEX.YSD.PDB.util

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

/**
 * Features are added in the order camera, microphone, location, gallery, contacts, call log, SMS,
 * so an app using none of them gets an empty list.
 */
fun AppUsage.getActivePermissions(): List<DeviceType> {
    return mutableListOf<DeviceType>().apply {
        if (isUsingCamera) add(DeviceType.CAMERA)
        if (isUsingMicrophone) add(DeviceType.MICROPHONE)
        if (isUsingLocation) add(DeviceType.LOCATION)
        if (isUsingGallery) add(DeviceType.GALLERY)
        if (isUsingContacts) add(DeviceType.CONTACTS)
        if (isUsingCallLog) add(DeviceType.CALL_LOG)
        if (isUsingSMS) add(DeviceType.SMS)
    }
}

/**
 * 增强的权限使用监控器
 */
class EnhancedPermissionMonitor(private val context: Context) {
    
    private val packageManager = context.packageManager
    private val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    
    // 缓存前台应用信息
    private var lastForegroundUpdateTime = 0L
    /**
     * Together with lastForegroundUpdateTime this forms the five-second cache; a null value is
     * never served from it, so while no app is known to be in front, every call queries the usage
     * events again.
     */
    private var foregroundApp: String? = null
    
    // 权限使用频率统计
    private val permissionFrequency = ConcurrentHashMap<String, PermissionFrequencyData>()
    
    /**
     * There is one entry per package and feature; count keeps growing without limit while
     * accessTimes is capped at 100, so count can exceed accessTimes.size.
     */
    data class PermissionFrequencyData(
        val packageName: String,
        val permissionType: DeviceType,
        var count: Int = 0,
        var lastAccessTime: Long = 0L,
        var firstAccessTime: Long = 0L,
        val accessTimes: MutableList<Long> = mutableListOf()
    )
    
    /**
     * getAppStateInfo builds this snapshot, and permissionsInUse is passed through exactly as the
     * caller gave it.
     */
    data class AppStateInfo(
        val packageName: String,
        val isForeground: Boolean,
        val isSystemApp: Boolean,
        val permissionsInUse: Set<DeviceType>
    )
    
    /**
     * 获取当前前台应用
     */
    fun getForegroundApp(): String? {
        val currentTime = System.currentTimeMillis()
        
        // 缓存5秒内有效
        if (currentTime - lastForegroundUpdateTime < 5000 && foregroundApp != null) {
            return foregroundApp
        }
        
        // Foreground moves of the last day are read, so an app that came forward earlier and is
        // still in front is found; one that has since moved to the background yields null.
        val usageEvents = usageStatsManager.queryEvents(currentTime - 24 * 60 * 60 * 1000L, currentTime)
        val event = UsageEvents.Event()
        var lastForegroundApp: String? = null
        
        // Events arrive in time order, so the latest foreground move wins; with A to front, B to
        // front, then A to back, the result stays B because A's background move no longer matches.
        while (usageEvents.hasNextEvent()) {
            usageEvents.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                lastForegroundApp = event.packageName
            } else if (event.eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && event.packageName == lastForegroundApp) {
                lastForegroundApp = null
            }
        }
        
        // The result is stored and the timestamp refreshed even when it is null, but the null case
        // still bypasses the cache on the next call.
        foregroundApp = lastForegroundApp
        lastForegroundUpdateTime = currentTime
        
        return lastForegroundApp
    }
    
    /**
     * 检查应用是否在前台
     */
    fun isAppInForeground(packageName: String): Boolean {
        // When no foreground app is found, this returns false for every package, and callers then
        // treat the app as being in the background.
        return getForegroundApp() == packageName
    }
    
    /**
     * 检查是否为系统应用
     */
    fun isSystemApp(packageName: String): Boolean {
        // A package that is not installed counts as a non-system app instead of raising an error.
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    
    /**
     * 获取应用状态信息
     */
    fun getAppStateInfo(packageName: String, permissionsInUse: Set<DeviceType>): AppStateInfo {
        // Building the snapshot may trigger a full usage-event query through isAppInForeground if
        // the cache is stale.
        return AppStateInfo(
            packageName = packageName,
            isForeground = isAppInForeground(packageName),
            isSystemApp = isSystemApp(packageName),
            permissionsInUse = permissionsInUse
        )
    }
    
    /**
     * 记录权限使用频率
     */
    fun recordPermissionUsage(packageName: String, permissionType: DeviceType) {
        // The key joins package and feature, and getPermissionFrequency has to build it the same
        // way to find the entry.
        val key = "$packageName:${permissionType.name}"
        val currentTime = System.currentTimeMillis()
        
        // firstAccessTime is set only when an entry is created, so it marks the first use ever
        // seen for this pair.
        val data = permissionFrequency.getOrPut(key) {
            PermissionFrequencyData(packageName, permissionType, firstAccessTime = currentTime)
        }
        
        data.count++
        data.lastAccessTime = currentTime
        data.accessTimes.add(currentTime)
        
        // 只保留最近100次访问记录
        if (data.accessTimes.size > 100) {
            // This drops the oldest time, so the list keeps the latest 100 uses while count still
            // includes every use.
            data.accessTimes.removeAt(0)
        }
    }
    
    /**
     * 获取权限使用频率
     */
    fun getPermissionFrequency(packageName: String, permissionType: DeviceType): Double {
        val key = "$packageName:${permissionType.name}"
        val data = permissionFrequency[key] ?: return 0.0
        
        // A rate needs at least two recorded uses; a single use returns 0.0.
        if (data.accessTimes.size < 2) return 0.0
        
        // Because firstAccessTime never moves, the rate is total count over the whole span; for
        // example, 5 uses between 0 and 30 minutes give 5 / 0.5 = 10 per hour.
        val timeSpan = data.lastAccessTime - data.firstAccessTime
        if (timeSpan == 0L) return 0.0
        
        // 返回每小时平均访问次数
        return (data.count.toDouble() / (timeSpan.toDouble() / (1000 * 60 * 60)))
    }
    
    /**
     * 检测异常行为
     */
    fun detectAnomalies(appUsage: AppUsage): List<AnomalyDetection> {
        val anomalies = mutableListOf<AnomalyDetection>()
        val currentTime = System.currentTimeMillis()
        val calendar = Calendar.getInstance()
        // The hour comes from the device's default time zone, in the range 0 to 23.
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        
        val isInForeground = isAppInForeground(appUsage.packageName)
        val activePermissions = appUsage.getActivePermissions()
        
        // 1. 检测高频权限访问
        activePermissions.forEach { permissionType ->
            val frequency = getPermissionFrequency(appUsage.packageName, permissionType)
            // For example, 201 uses spread over 2 hours give 100.5 per hour, which is flagged;
            // exactly 100 is not.
            if (frequency > 100) { // 每小时超过100次
                anomalies.add(
                    AnomalyDetection(
                        packageName = appUsage.packageName,
                        anomalyType = AnomalyType.FREQUENT_ACCESS,
                        severity = 4,
                        description = "${permissionType.name}权限访问频率异常高: ${frequency.toInt()}次/小时"
                    )
                )
            }
        }
        
        // 2. 检测深夜时段访问敏感权限
        if (currentHour >= 23 || currentHour < 6) {
            // The night window covers local hours 23 through 5, that is, from 23:00 to 05:59.
            if (appUsage.isUsingCamera || appUsage.isUsingMicrophone) {
                anomalies.add(
                    AnomalyDetection(
                        packageName = appUsage.packageName,
                        anomalyType = AnomalyType.MIDNIGHT_ACCESS,
                        severity = 5,
                        description = "深夜时段($currentHour:00)访问敏感权限"
                    )
                )
            }
        }
        
        // 3. 检测后台异常抓拍
        if (!isInForeground) {
            // "Not in foreground" also covers the case where no foreground app could be found at
            // all.
            if (appUsage.isUsingCamera) {
                anomalies.add(
                    AnomalyDetection(
                        packageName = appUsage.packageName,
                        anomalyType = AnomalyType.BACKGROUND_CAMERA,
                        severity = 5,
                        description = "应用在后台使用相机"
                    )
                )
            }
            if (appUsage.isUsingMicrophone) {
                anomalies.add(
                    AnomalyDetection(
                        packageName = appUsage.packageName,
                        anomalyType = AnomalyType.BACKGROUND_MICROPHONE,
                        severity = 5,
                        description = "应用在后台使用麦克风"
                    )
                )
            }
        }
        
        // 4. 检测可疑权限组合
        val permissionCount = listOf(
            appUsage.isUsingCamera,
            appUsage.isUsingMicrophone,
            appUsage.isUsingLocation,
            appUsage.isUsingContacts
        ).count { it }
        
        // Only camera, microphone, location and contacts count here; camera, microphone and
        // location together give 3 and are flagged, while gallery, call log and SMS never add to
        // the count.
        if (permissionCount >= 3) {
            anomalies.add(
                AnomalyDetection(
                    packageName = appUsage.packageName,
                    anomalyType = AnomalyType.MULTIPLE_PERMISSIONS,
                    severity = 4,
                    description = "同时使用${permissionCount}个敏感权限"
                )
            )
        }
        
        return anomalies
    }
    
    /**
     * timestamp defaults to the moment each detection object is created.
     */
    data class AnomalyDetection(
        val packageName: String,
        val anomalyType: AnomalyType,
        val severity: Int,
        val description: String,
        val timestamp: Long = System.currentTimeMillis()
    )
    
    enum class AnomalyType {
        FREQUENT_ACCESS,        // 高频访问
        MIDNIGHT_ACCESS,        // 深夜访问
        BACKGROUND_CAMERA,      // 后台相机使用
        BACKGROUND_MICROPHONE,  // 后台麦克风使用
        MULTIPLE_PERMISSIONS,   // 多个权限同时使用
        SUSPICIOUS_PATTERN      // 可疑模式
    }
    
    /**
     * 获取权限使用统计
     */
    fun getPermissionStatistics(packageName: String): Map<DeviceType, PermissionFrequencyData> {
        // Since keys combine package and feature, filtering to one package leaves at most one
        // entry per feature, so re-keying by permissionType cannot collide.
        return permissionFrequency
            .filter { it.value.packageName == packageName }
            .mapValues { it.value }
            .mapKeys { it.value.permissionType }
    }
    
    /**
     * 清理过期数据
     */
    fun cleanupOldData() {
        // 604,800,000 ms is seven days; this fits in an Int before being subtracted from the Long
        // clock.
        val sevenDaysAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000
        
        permissionFrequency.entries.removeIf { entry ->
            entry.value.lastAccessTime < sevenDaysAgo
        }
    }
    
    /**
     * 获取高风险应用列表
     */
    fun getHighRiskApps(): List<String> {
        val riskScores = mutableMapOf<String, Int>()
        
        // Each entry scores 1, or 5 if it is camera or microphone while the app is not in front,
        // otherwise 4 if its rate exceeds 100 per hour; the scores are summed per package.
        permissionFrequency.values.forEach { data ->
            var score = 1
            
            if (data.permissionType in listOf(DeviceType.CAMERA, DeviceType.MICROPHONE) &&
                !isAppInForeground(data.packageName)
            ) {
                score = 5 // 后台使用敏感权限
            } else {
                // 高频访问
                val frequency = getPermissionFrequency(data.packageName, data.permissionType)
                if (frequency > 100) score = 4
            }
            
            riskScores[data.packageName] = riskScores.getOrDefault(data.packageName, 0) + score
        }
        
        // For example, camera and microphone entries for a background app give 5 + 5 = 10 and are
        // returned, while two ordinary entries give 2 and are not.
        return riskScores.filter { it.value >= 8 }.keys.toList()
    }
}
