/*
 * Grades current privacy risk into one of the RiskLevel values. It uses the in-memory usage
 * snapshots of two monitoring services plus the last minute of background history from
 * UsageHistoryRepository. getCurrentRiskLevel merges and deduplicates the snapshots and keeps apps
 * active in the last 60 seconds that match the requested category. It then drops system and
 * whitelisted packages and sends each remaining app through isAppForeground, a chain of checks
 * that reads fields of other services and EnhancedPermissionMonitor. The two list methods read
 * only the HybridMonitoringService snapshot and serve UI display.
 */
package com.OBRENEX.YSD.PDB.util

import android.content.Context

import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.RiskLevel
import com.OBRENEX.YSD.PDB.service.HybridMonitoringService

/**
 * @desc    : 简化后的风险管理类
 * 基于当前运行状态的简单风险等级判断：
 *
 * 1. 未开启保护 → NOT_PROTECTED (灰色)
 * 2. 无后台应用在使用隐私敏感权限，或风险应用处于前台 → SAFE (绿色)
 * 3. 后台应用最近一分钟内最多使用1种隐私敏感权限 → LOW_RISK (黄色)
 * 4. 后台应用最近一分钟内使用2种及以上隐私敏感权限 → MEDIUM_HIGH_RISK (红色)
 */
class RiskManager(private val context: Context) {

    // 历史记录仓库
    private val historyRepository = UsageHistoryRepository(context)

    // 增强版权限监控器
    private val enhancedMonitor = com.OBRENEX.YSD.PDB.util.EnhancedPermissionMonitor(context)

    // 系统应用包名黑名单
    private val systemPackages = setOf(
        "com.android.systemui",           // 系统UI
        "com.android.phone",              // 电话
        "com.android.settings",           // 设置
        "com.android.providers.telephony", // 短信/电话提供者
        "com.android.providers.contacts",  // 联系人提供者
        "com.android.providers.calendar",  // 日历提供者
        "com.android.providers.media",     // 媒体提供者
        "com.android.inputmethod",        // 输入法
        "com.android.server.telecom",     // 电信服务
        "com.android.incallui",           // 来电界面
        "com.android.dialer",             // 拨号器
        "com.android.contacts",           // 联系人应用
        "com.android.mms",                // 短信应用
        "com.android.messaging",          // 消息应用
        "com.android.camera2",            // 相机
        "com.android.gallery3d",          // 相册
        "com.android.providers.downloads", // 下载管理器
        "com.android.vending",            // Google Play Store
        "com.android.bluetooth",          // 蓝牙
        "com.android.nfc",               // NFC
        "com.android.location",          // 位置服务
        "com.google.android.gms",        // Google Play Services
        "com.google.android.gsf",        // Google Services Framework
        "com.google.android.apps.messaging", // Google Messages
        "com.google.android.dialer",     // Google Phone
        "com.google.android.contacts",   // Google Contacts
        "com.google.android.inputmethod", // Google Keyboard
        "android",                        // Android系统
        "system"                          // 系统进程
    )

    // 白名单应用包名
    private val whitelistPackages = setOf(
        "com.tencent.mm",      // 微信
        "com.eg.android.AlipayGphone", // 支付宝
        "com.sohu.inputmethod.sogou",  // 搜狗输入法
        "com.sohu.inputmethod.sogou.samsung"  // 搜狗输入法(samsung版本)
    )

    /**
     * 获取当前风险等级
     * @param protectionType 保护类型 ("all", "communication", "image", "microphone")
     * @param isProtectionEnabled 保护功能是否开启
     * @return 基于当前运行状态的风险等级
     */
    fun getCurrentRiskLevel(protectionType: String = "all", isProtectionEnabled: Boolean = true): RiskLevel {
        // 如果保护功能未开启，返回灰色状态
        if (!isProtectionEnabled) {
            return RiskLevel.NOT_PROTECTED
        }

        // 获取实时监控的应用列表
        val realTimeUsageList = try { com.OBRENEX.YSD.PDB.service.HybridMonitoringService.currentUsageList } catch (e: Exception) { emptyList() }
        // Each read is wrapped separately, so one failing source still leaves the other's entries.
        // Because the Hybrid list comes first in the concatenation, distinctBy keeps the Hybrid
        // record when both services report the same package.
        val reliableUsageList = try { com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.currentUsageList } catch (e: Exception) { emptyList() }

        // 合并两个列表，优先使用HybridMonitoringService的数据，但保留ReliableMonitoringService中的其他应用
        val usageList = realTimeUsageList + reliableUsageList
        // 进一步过滤，确保每个包名只保留一个记录（避免重复）
        val cleanUsageList = usageList.distinctBy { it.packageName }

        // One timestamp serves both the activity window and the history cutoff, so both windows
        // end at the same instant. The window is inclusive: an app last active 60000 ms ago still
        // counts, but one active 60001 ms ago does not.
        val now = System.currentTimeMillis()
         // 仅考虑最近60秒内仍处于使用中的应用
         val recentActive = cleanUsageList.filter { (now - it.lastActiveTime) <= 60_000L }
        // Any unrecognised protectionType string gets the same filter as "all".
        val filteredUsageList = when (protectionType) {
            "communication" -> recentActive.filter { it.isUsingContacts || it.isUsingCallLog || it.isUsingSMS }
            "image" -> recentActive.filter { it.isUsingCamera || it.isUsingGallery }
            "microphone" -> recentActive.filter { it.isUsingMicrophone }
            "all" -> recentActive.filter { it.isUsingAnyDevice() }
            else -> recentActive.filter { it.isUsingAnyDevice() }
        }

        // 过滤掉系统应用和白名单应用（系统应用支持子包名匹配）
        val filteredApps = filteredUsageList.filter { app ->
            !isSystemPackage(app.packageName) && !isWhitelistPackage(app.packageName)
        }

        // 如果没有危险应用，返回绿色安全状态
        if (filteredApps.isEmpty()) {
            // Empty covers three cases: nothing recently active, nothing in the chosen category,
            // or only system and whitelisted packages.
            return RiskLevel.SAFE
        }

        // 从新的数据表中获取最近一分钟的后台记录，统计各应用使用的权限类型
        // Only background history counts toward the level. A failed query gives an empty map, so
        // each background app then counts zero types.
        val recentRecordsByPackage = try {
            // 获取最近一分钟的记录，并按包名分组
            val oneMinuteAgo = now - 60_000L
            // History is queried over all seven device types whatever protectionType was asked
            // for. So a background app picked up by the microphone filter still has its camera or
            // contacts records counted.
            val allDevices = listOf(DeviceType.MICROPHONE, DeviceType.CAMERA, DeviceType.GALLERY, 
                                  DeviceType.LOCATION, DeviceType.CONTACTS, DeviceType.CALL_LOG, DeviceType.SMS)
            val recentRecords = historyRepository.getRecentBackgroundRecords(allDevices, oneMinuteAgo)
            // Collapsing each package's records to a set counts distinct types, not records:
            // MICROPHONE, MICROPHONE, CAMERA gives 2.
            recentRecords.groupBy { it.packageName }
                .mapValues { entry -> entry.value.map { it.deviceType }.toSet() }
        } catch (e: Exception) { emptyMap() }

        // Set when any remaining app passes isAppForeground; it overrides every background count
        // in the final when.
        var hasForegroundRiskApp = false
        // The highest number of distinct types among background apps. An app with no background
        // records in the last minute contributes 0.
        var maxBackgroundTypeCount = 0

        for (app in filteredApps) {
            val isAppForeground = isAppForeground(app.packageName)
            
            if (isAppForeground) {
                // 前台应用，不计入后台统计
                hasForegroundRiskApp = true
            } else {
                // 获取该后台应用最近一分钟内的不同权限类型数量
                val deviceTypeSet = recentRecordsByPackage[app.packageName] ?: emptySet()
                val privacyDeviceCount = deviceTypeSet.size
                
                if (privacyDeviceCount > maxBackgroundTypeCount) {
                    maxBackgroundTypeCount = privacyDeviceCount
                }
            }
        }

        // 根据后台应用使用的最多权限类型数量设置风险等级
        return when {
            // Branch order matters here. If app A is foreground and app B used CAMERA, SMS and
            // CONTACTS in the background, the result is still SAFE.
            hasForegroundRiskApp -> RiskLevel.SAFE  // 前台应用不计入风险等级
            // Exactly one type gives LOW_RISK. A maximum of 0 falls to the else branch and gives
            // SAFE.
            maxBackgroundTypeCount == 1 -> RiskLevel.LOW_RISK  // 1种权限类型
            maxBackgroundTypeCount >= 2 -> RiskLevel.MEDIUM_HIGH_RISK  // 2种或更多权限类型
            else -> RiskLevel.SAFE
        }
    }
    
    /**
     * 检查应用是否在前台
     * 复用现有的前台检测逻辑
     * @param packageName 应用包名
     * @return 是否在前台
     */
    private fun isAppForeground(packageName: String): Boolean {
        // The checks return on the first hit. Each inner try keeps one unavailable source from
        // skipping the rest, while the outer catch turns any other exception, such as one from
        // enhancedMonitor, into false.
        val now = System.currentTimeMillis()

        try {
            // 方法1: 优先使用无障碍服务的准确活跃包名（最精准）
            try {
                val activePackage = com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService.currentActivePackage
                if (activePackage == packageName) {
                    return true
                }
            } catch (e: Exception) {
                // 忽略异常，继续执行后续方法
            }

            // 方法2: 最近十秒内的前台切换记录（复用ReliableMonitoringService的数据）
            try {
                val lastForegroundPackage = com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.lastForegroundPackage
                val lastForegroundSwitchAt = com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.lastForegroundSwitchAt

                // 检查最近十秒内是否有前台切换到目标应用
                if (lastForegroundPackage == packageName && now - lastForegroundSwitchAt <= 10000L) {
                    // Both conditions must hold: the package was the last one switched to, and
                    // that switch is at most 10000 ms old. A switch made 12 seconds ago falls
                    // through to the later checks.
                    return true
                }
            } catch (e: Exception) {
                // 忽略异常，继续执行后续方法
            }
            
            // 方法3: 使用EnhancedPermissionMonitor中的精确检测功能
            val isForeground = enhancedMonitor.isAppInForeground(packageName)
            if (isForeground) {
                return true
            }

            // 方法4: 至近一分钟内有真实的前台切换切进才算前台（复用ReliableMonitoringService的数据）
            val appLastOpenTimeMap = try {
                com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.appLastOpenTime
            } catch (e: Exception) {
                emptyMap<String, Long>()
            }
            val appLastOpenTime = appLastOpenTimeMap[packageName] ?: 0L
            // The > 0 test keeps the 0L default for a package missing from the map from counting.
            // Otherwise any open within the last 60000 ms counts, so an app opened 45 seconds ago
            // and since sent to the background is still treated as foreground.
            if (appLastOpenTime > 0 && now - appLastOpenTime <= 60_000L) {
                return true
            }
            
            // 方法5: 以上均未命中时返回false
            return false
            
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 检查应用是否为系统应用
     * 复用现有的isSystemApp方法
     */
    fun isSystemApp(packageName: String): Boolean {
        // Public entry to the same prefix and FLAG_SYSTEM check used when grading risk.
        return isSystemPackage(packageName)
    }

    /**
     * 检查应用是否在白名单中
     * 复用现有的白名单逻辑
     */
    fun isWhitelistApp(packageName: String): Boolean {
        // Exact match only, unlike the prefix match used for system packages.
        return isWhitelistPackage(packageName)
    }

    /**
     * 检查是否为白名单应用
     */
    private fun isWhitelistPackage(packageName: String): Boolean {
        return whitelistPackages.contains(packageName)
    }

    /**
     * 检查是否为系统应用
     * 综合使用硬编码包名检查和ApplicationInfo标志检查
     */
    private fun isSystemPackage(packageName: String): Boolean {
        // 方法1：使用硬编码包名检查（支持子包名匹配）
        if (systemPackages.any { packageName.startsWith(it) }) {
            // This is a prefix match: "com.android.settings" also matches
            // "com.android.settings.intelligence", and the "android" entry matches every name
            // starting with those letters.
            return true
        }

        // 方法2：使用ApplicationInfo检查系统标志
        return try {
            // A package that cannot be looked up, for example one not installed, throws here and
            // is treated as non-system.
            val appInfo = context.packageManager.getApplicationInfo(packageName, 0)
            // 检查FLAG_SYSTEM标志
            (appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取当前后台正在使用隐私权限的应用列表
     * 用于UI显示
     * @param protectionType 保护类型 ("all", "communication", "image", "microphone")
     */
    fun getBackgroundRiskApps(protectionType: String = "all"): List<String> {
        // Unlike getCurrentRiskLevel, this has no 60-second activity window and no whitelist
        // filter.
        val usageList = try { HybridMonitoringService.currentUsageList } catch (e: Exception) { emptyList() }
        val filteredUsageList = when (protectionType) {
            "communication" -> usageList.filter { it.isUsingContacts || it.isUsingCallLog || it.isUsingSMS }
            "image" -> usageList.filter { it.isUsingCamera || it.isUsingGallery }
            "microphone" -> usageList.filter { it.isUsingMicrophone }
            "all" -> usageList.filter { it.isUsingAnyDevice() }
            else -> usageList.filter { it.isUsingAnyDevice() }
        }

        // Foreground here is judged by enhancedMonitor alone, not by the full isAppForeground
        // chain. distinct keeps the first-seen order of package names.
        return filteredUsageList
            .filter { !isSystemPackage(it.packageName) }  // 过滤系统应用
            .filter { !enhancedMonitor.isAppInForeground(it.packageName) }  // 复用enhancedMonitor
            .map { it.packageName }
            .distinct()
    }

    /**
     * 获取所有正在使用隐私权限的应用列表（包括前台和后台）
     * 用于UI显示
     * @param protectionType 保护类型 ("all", "communication", "image", "microphone")
     */
    fun getAllRiskApps(protectionType: String = "all"): List<String> {
        // Same filtering as getBackgroundRiskApps but without the foreground step, so foreground
        // and whitelisted apps are both included.
        val usageList = try { HybridMonitoringService.currentUsageList } catch (e: Exception) { emptyList() }
        val filteredUsageList = when (protectionType) {
            "communication" -> usageList.filter { it.isUsingContacts || it.isUsingCallLog || it.isUsingSMS }
            "image" -> usageList.filter { it.isUsingCamera || it.isUsingGallery }
            "microphone" -> usageList.filter { it.isUsingMicrophone }
            "all" -> usageList.filter { it.isUsingAnyDevice() }
            else -> usageList.filter { it.isUsingAnyDevice() }
        }

        return filteredUsageList
            .filter { !isSystemPackage(it.packageName) }  // 过滤系统应用
            .map { it.packageName }
            .distinct()
    }

    /**
     * 检查是否需要触发风险提示
     * 始终返回false
     */
    fun shouldTriggerNotification(): Boolean {
        return false
    }
}
