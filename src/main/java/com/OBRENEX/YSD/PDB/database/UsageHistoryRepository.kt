/*
 * Records when apps touch sensitive device resources (camera, microphone, location, gallery,
 * contacts, call log, SMS) as rows in a SQLite usage table, and reads them back as histories,
 * counts, timelines and per-app summaries. Writes go through one of three paths: a plain insert, a
 * batched transactional insert, or a throttled insert that checks an in-memory last-write map and
 * then an exact duplicate query. Each background write stores a risk level derived from the other
 * background rows within five seconds of it. Almost every public method opens its own database
 * handle and closes it before returning. The foreground dedup window reads foreground-switch state
 * kept as static fields on the monitoring service.
 */
package com.OBRENEX.YSD.PDB.database

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.UsageHistory
import com.OBRENEX.YSD.PDB.service.ReliableMonitoringService

/**
 * 使用记录仓库
 * 1. 记录前后台状态 (is_background)
 * 2. 记录并返回风险等级 (risk_level)
 * 3. 写入前去重
 */
class UsageHistoryRepository(private val context: Context) {

    /**
     * Database helper shared by all methods; each method takes a readable or writable handle from
     * it and closes that handle itself.
     */
    private val database = UsageDatabase(context)

    companion object {
        // Column names for the usage table; the is_background and risk_level columns are written
        // as string literals at each use instead.
        private const val TABLE_USAGE = "usage_history"
        private const val COLUMN_PACKAGE_NAME = "package_name"
        private const val COLUMN_APP_NAME = "app_name"
        private const val COLUMN_DEVICE_TYPE = "device_type"
        private const val COLUMN_TIMESTAMP = "timestamp"
        private const val COLUMN_DURATION = "duration"

        // 轻量级写入频控缓存，防止短时间重复写
        private val LAST_WRITE_TS = mutableMapOf<String, Long>()
    }

    // 系统应用包名白名单
    private val systemPackages = setOf(
        "com.android.systemui",
        "com.android.phone",
        "com.android.settings",
        "com.android.providers.telephony",
        "com.android.providers.contacts",
        "com.android.providers.calendar",
        "com.android.providers.media",
        "com.android.inputmethod",
        "com.android.server.telecom",
        "com.android.incallui",
        "com.android.dialer",
        "com.android.contacts",
        "com.android.mms",
        "com.android.messaging",
        "com.android.camera2",
        "com.android.gallery3d",
        "com.android.providers.downloads",
        "com.android.vending",
        "com.android.bluetooth",
        "com.android.nfc",
        "com.android.location",
        "com.google.android.gms",
        "com.google.android.gsf",
        "com.google.android.apps.messaging",
        "com.google.android.dialer",
        "com.google.android.contacts",
        "com.google.android.inputmethod",
        "android",
        "system"
    )

    /**
     * 添加单条使用记录
     * 支持传入 isBackground 参数，并计算风险等级
     */
    fun addUsageRecord(packageName: String, appName: String, deviceType: DeviceType, isBackground: Boolean = false) {
        // One clock reading serves both as the centre of the risk window and as the stored
        // timestamp, so the risk query looks at the same instant as the new row.
        val now = System.currentTimeMillis()

        // 计算风险等级（会查询附近的后台记录）
        // The risk query opens and closes the shared database, so it runs before the write handle is taken.
        val riskLevel = computeRiskLevelForWrite(packageName, deviceType, now, isBackground)
        // No dedup or throttling happens on this path, so every call inserts a row.
        val db = database.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_PACKAGE_NAME, packageName)
            put(COLUMN_APP_NAME, appName)
            put(COLUMN_DEVICE_TYPE, deviceType.name)
            put(COLUMN_TIMESTAMP, now)
            // Duration is always stored as 0 by the write paths; only the sample rows further down
            // carry nonzero durations.
            put(COLUMN_DURATION, 0)

            // Stored as an integer 0/1 because the reads filter with is_background = 1 or = 0.
            put("is_background", if (isBackground) 1 else 0)

            // 写入预计算的风险等级
            put("risk_level", riskLevel)
        }

        try {
            // The row id that insert returns is not checked.
            db.insert(TABLE_USAGE, null, values)
        } finally {
            db.close()
        }
    }

    /**
     * 批量添加使用记录
     */
    fun addUsageRecords(appUsageList: List<AppUsage>) {
        // All rows from one call share a transaction, so a failure part way through keeps none of
        // them.
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // Every row in the batch gets this same timestamp. For example, an app that uses both
            // camera and SMS yields two rows at the same instant, and getRecordsByDeviceTypes
            // later rejoins rows by that exact timestamp.
            val now = System.currentTimeMillis()
            appUsageList.forEach { appUsage ->
                // 添加每种设备类型的记录 (这里默认是前台，因为 AppUsage 结构没带后台信息)
                if (appUsage.isUsingCamera) {
                    insertUsageRecord(db, appUsage, DeviceType.CAMERA, now)
                }
                if (appUsage.isUsingMicrophone) {
                    insertUsageRecord(db, appUsage, DeviceType.MICROPHONE, now)
                }
                if (appUsage.isUsingLocation) {
                    insertUsageRecord(db, appUsage, DeviceType.LOCATION, now)
                }
                // 批量记录相册/联系人/通话记录/短信使用
                if (appUsage.isUsingGallery) {
                    insertUsageRecord(db, appUsage, DeviceType.GALLERY, now)
                }
                if (appUsage.isUsingContacts) {
                    insertUsageRecord(db, appUsage, DeviceType.CONTACTS, now)
                }
                if (appUsage.isUsingCallLog) {
                    insertUsageRecord(db, appUsage, DeviceType.CALL_LOG, now)
                }
                if (appUsage.isUsingSMS) {
                    insertUsageRecord(db, appUsage, DeviceType.SMS, now)
                }
            }
            // Success is marked only after the whole loop finishes; if anything throws first,
            // endTransaction rolls the batch back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * 插入单条使用记录（内部方法）
     * 有频控逻辑
     */
    private fun insertUsageRecord(
        db: SQLiteDatabase,
        appUsage: AppUsage,
        deviceType: DeviceType,
        timestamp: Long,
        isBackground: Boolean = false
    ) {
        // The duplicate check uses the caller's handle inside the open transaction, so rows
        // inserted earlier in the same batch already count as duplicates.
        if (shouldSkipDuplicateWrite(db, appUsage.packageName, deviceType, timestamp, isBackground)) {
            return
        }

        val values = ContentValues().apply {
            put(COLUMN_PACKAGE_NAME, appUsage.packageName)
            put(COLUMN_APP_NAME, appUsage.appName)
            put(COLUMN_DEVICE_TYPE, deviceType.name)
            put(COLUMN_TIMESTAMP, timestamp)
            put(COLUMN_DURATION, 0)

            // 同时写入 is_background 和 risk_level
            put("is_background", if (isBackground) 1 else 0)
            // The batch path never passes isBackground, so it stays false here and the risk
            // computation returns "SAFE" without querying.
            val riskLevel = computeRiskLevelForWrite(appUsage.packageName, deviceType, timestamp, isBackground)
            put("risk_level", riskLevel)
        }

        // As in the single-row path, a failed insert is not reported to the caller.
        db.insert(TABLE_USAGE, null, values)
    }

    /**
     * 稳定写入：带轻量级频控，防止连续爆点，同时仍做一次数据库去重。
     *
     * 频控间隔：
     * 1. 前台检测 (!isBackground) -> 强制 60 秒
     * 2. 后台检测 (isBackground) -> 使用传入的 minIntervalMs (默认 1 秒)
     *
     * @return 是否成功写入
     */
    fun forceStableWrite(packageName: String, appName: String, deviceType: DeviceType, isBackground: Boolean = false, minIntervalMs: Long = 1000L): Boolean {
        val now = System.currentTimeMillis()
        // Foreground calls ignore minIntervalMs. For example, a background call with the default
        // 1000 ms may write again after one second, while a foreground call must wait 60 seconds.
        val effectiveMin = if (isBackground) {
            minIntervalMs
        } else {
            60_000L // Foreground: enforce 60s
        }

        // The key holds package and device type but not the background flag. Camera and microphone
        // for one app are throttled separately, but a foreground write also delays a later
        // background write for the same pair.
        val key = "$packageName|${deviceType.name}"
        val last = LAST_WRITE_TS[key]
        // Example: the last write was at 10,000 and now is 40,000 for a foreground call, so the
        // gap of 30,000 is under 60,000 and the call returns false without touching the database.
        if (last != null && (now - last) < effectiveMin) {
            return false
        }
        // The risk query opens and closes the shared database, so it runs before the write handle is taken.
        val riskLevel = computeRiskLevelForWrite(packageName, deviceType, now, isBackground)
        val db = database.writableDatabase
        // 仍然做一次精确去重，避免完全重复写
        val skip = shouldSkipDuplicateWrite(db, packageName, deviceType, now, isBackground)
        // A skipped write does not update the map, so the next call runs the database check again.
        if (skip) {
            db.close()
            return false
        }

        val values = ContentValues().apply {
            put(COLUMN_PACKAGE_NAME, packageName)
            put(COLUMN_APP_NAME, appName)
            put(COLUMN_DEVICE_TYPE, deviceType.name)
            put(COLUMN_TIMESTAMP, now)
            put(COLUMN_DURATION, 0)
            put("is_background", if (isBackground) 1 else 0)
            put("risk_level", riskLevel)
        }
        try {
            db.insert(TABLE_USAGE, null, values)
            // The map is stamped only once insert returns without throwing, so a thrown failure
            // leaves the pair free to retry right away.
            LAST_WRITE_TS[key] = now
        } catch (e: Exception) {
            // 忽略异常，下一次调用仍会再尝试
            return false
        } finally {
            db.close()
        }
        // True means the insert call completed; false covers the throttle, the duplicate check and
        // a thrown exception.
        return true
    }


    /**
     * 智能去重逻辑
     * 1. 后台记录：5 秒去重窗口。
     * 2. 前台记录：从前台切换点（或 60 秒前）开始计算窗口。
     */
    private fun shouldSkipDuplicateWrite(
        db: SQLiteDatabase,
        packageName: String,
        deviceType: DeviceType,
        timestamp: Long,
        isBackground: Boolean
    ): Boolean {
        // 1. 设定去重窗口
        // 后台：5秒内有一条就算重复，不再写入
        // 前台：只要切换了App，窗口就从切换点开始算，确保新App能记录
        val dedupWindowMs = if (isBackground) 5000L else 60_000L

        // The flag value is inlined as a literal, and a match must share it, so a foreground row
        // never suppresses a background row or the reverse.
        val colName = "is_background"
        val colVal = if (isBackground) 1 else 0

        // 2. 确定查询的时间范围起点
        val windowStart = if (isBackground) {
            // 后台逻辑：固定回溯 5 秒
            timestamp - dedupWindowMs
        } else {
            // 前台逻辑：看 "切换时间"
            try {
                // 获取监听服务记录的“最后一次前后台切换时间”
                val currentFg = ReliableMonitoringService.lastForegroundPackage
                // These are static fields on the monitoring service. Reading them inside the try
                // means any failure falls back to the fixed 60-second window.
                val switchTime = ReliableMonitoringService.lastForegroundSwitchAt

                // 当前前台就是该包且记录过切换时间时，只查“切换后”的记录
                if (currentFg == packageName && switchTime > 0) {
                    // Example: the package came to the foreground at 100,000 and now is 130,000,
                    // so the window is [100,000, 130,000]. A row written at 80,000, before the
                    // switch, no longer blocks a new one. An older switch time widens the window
                    // beyond 60 seconds.
                    switchTime
                } else {
                    // 其他情况保持 60 秒去重
                    timestamp - dedupWindowMs
                }
            } catch (_: Exception) {
                // Same fallback as the non-matching case: look back 60 seconds from the timestamp.
                timestamp - dedupWindowMs
            }
        }

        // 3. 执行查询
        db.rawQuery(
            "SELECT COUNT(1) FROM $TABLE_USAGE " +
                    "WHERE $COLUMN_PACKAGE_NAME = ? " +
                    "AND $COLUMN_DEVICE_TYPE = ? " +
                    "AND $colName = $colVal " +
                    "AND $COLUMN_TIMESTAMP BETWEEN ? AND ?",
            arrayOf(packageName, deviceType.name, windowStart.toString(), timestamp.toString())
        ).use {
            // COUNT returns exactly one row, so any matching row in the inclusive window causes a
            // skip.
            if (it.moveToFirst()) {
                val count = it.getInt(0)
                // 只有当窗口内没有记录 (count == 0) 时，才返回 false (不跳过)
                return count > 0
            }
        }
        // Reached only if the count query returns no row; the write then goes ahead.
        return false
    }

    /**
     * 获取24小时内的使用历史
     */
    fun get24HourHistory(packageName: String): List<UsageHistory> {
        val history = mutableListOf<UsageHistory>()
        val db = database.readableDatabase

        // 24*60*60*1000 = 86,400,000 still fits in Int before it is subtracted from the Long clock
        // value.
        val oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)

        val projection = null
        // The comparison is strict, so a row exactly at the cutoff is left out. Results come
        // newest first.
        val selection = "$COLUMN_PACKAGE_NAME = ? AND $COLUMN_TIMESTAMP > ?"
        val selectionArgs = arrayOf(packageName, oneDayAgo.toString())
        val sortOrder = "$COLUMN_TIMESTAMP DESC"

        val cursor = db.query(
            TABLE_USAGE,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )

        while (cursor.moveToNext()) {
            // Column lookups throw if a column is missing. Every row must also hold a valid
            // DeviceType name, because valueOf below throws otherwise.
            val deviceTypeName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_TYPE))
            val timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
            val duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION))
            val appName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APP_NAME))

            // 读取后台标记
            val isBackground = try {
                // If reading the background column fails for any reason, the row is treated as
                // foreground.
                cursor.getInt(cursor.getColumnIndexOrThrow("is_background")) == 1
            } catch (e: Exception) { false }

            // risk_level is not read here, so these entries carry no stored risk.
            history.add(
                UsageHistory(
                    packageName = packageName,
                    appName = appName,
                    deviceType = DeviceType.valueOf(deviceTypeName),
                    timestamp = timestamp,
                    duration = duration,
                    isBackground = isBackground
                )
            )
        }

        cursor.close()
        db.close()

        return history
    }

    /**
     * 获取7天内的使用历史
     */
    fun get7DayHistory(packageName: String): List<UsageHistory> {
        val history = mutableListOf<UsageHistory>()
        val db = database.readableDatabase

        // 7*24*60*60*1000 = 604,800,000, which still stays within Int range. Apart from the
        // window, this method matches the 24-hour history.
        val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)

        val projection = null
        val selection = "$COLUMN_PACKAGE_NAME = ? AND $COLUMN_TIMESTAMP > ?"
        val selectionArgs = arrayOf(packageName, sevenDaysAgo.toString())
        val sortOrder = "$COLUMN_TIMESTAMP DESC"

        val cursor = db.query(
            TABLE_USAGE,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )

        while (cursor.moveToNext()) {
            val deviceTypeName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_TYPE))
            val timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP))
            val duration = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_DURATION))
            val appName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APP_NAME))

            val isBackground = try {
                cursor.getInt(cursor.getColumnIndexOrThrow("is_background")) == 1
            } catch (e: Exception) { false }

            history.add(
                UsageHistory(
                    packageName = packageName,
                    appName = appName,
                    deviceType = DeviceType.valueOf(deviceTypeName),
                    timestamp = timestamp,
                    duration = duration,
                    isBackground = isBackground
                )
            )
        }

        cursor.close()
        db.close()

        return history
    }

    /**
     * 获取应用的使用统计
     */
    fun getUsageStatistics(packageName: String, hours: Int): Map<DeviceType, Int> {
        val stats = mutableMapOf<DeviceType, Int>()
        val db = database.readableDatabase

        // Multiplying by 1000L makes the product Long, so large hour counts do not overflow. For
        // example, hours = 24 gives 86,400,000.
        val timeAgo = System.currentTimeMillis() - (hours * 60 * 60 * 1000L)

        // One COUNT query per DeviceType constant, so the map ends up with an entry for every
        // type.
        DeviceType.values().forEach { deviceType ->
            val query = """
                SELECT COUNT(*) 
                FROM $TABLE_USAGE 
                WHERE $COLUMN_PACKAGE_NAME = ? 
                AND $COLUMN_DEVICE_TYPE = ? 
                AND $COLUMN_TIMESTAMP > ?
            """.trimIndent()

            val cursor = db.rawQuery(query, arrayOf(packageName, deviceType.name, timeAgo.toString()))

            // COUNT yields a row even when nothing matches, so types with no usage appear with 0
            // rather than being absent.
            if (cursor.moveToFirst()) {
                stats[deviceType] = cursor.getInt(0)
            }

            cursor.close()
        }

        db.close()
        return stats
    }

    /**
     * 清理旧数据
     */
    fun clearOldRecords(daysToKeep: Int = 30) {
        val db = database.writableDatabase
        // Zero means delete everything. A negative value puts the cutoff in the future, which also
        // removes every row older than that point.
        if (daysToKeep == 0) {
            db.delete(TABLE_USAGE, null, null)
        } else {
            // Example: the default of 30 days gives 2,592,000,000 ms, which needs the Long
            // multiplication to avoid overflowing Int.
            val cutoffTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000L)
            db.delete(TABLE_USAGE, "$COLUMN_TIMESTAMP < ?", arrayOf(cutoffTime.toString()))
        }
        db.close()
    }

    /**
     * 获取偷听记录（麦克风使用）
     */
    fun getEavesdropRecords(limit: Int = 30): List<AppUsage> {
        // The device type list decides which rows are read and which usage flags can be true in
        // the returned entries.
        return getRecordsByDeviceTypes(listOf(DeviceType.MICROPHONE), limit)
    }

    /**
     * 获取隐私感知记录（相机、相册、通讯录、通话记录、短信）
     */
    fun getPrivacyRecords(limit: Int = 30): List<AppUsage> {
        return getRecordsByDeviceTypes(
            listOf(
                DeviceType.CAMERA,
                DeviceType.GALLERY,
                DeviceType.CONTACTS,
                DeviceType.CALL_LOG,
                DeviceType.SMS
            ),
            limit
        )
    }

    /**
     * 获取通信安全记录（联系人、通话记录、短信、位置）
     */
    fun getCommunicationRecords(limit: Int = 30): List<AppUsage> {
        return getRecordsByDeviceTypes(
            listOf(
                DeviceType.CONTACTS,
                DeviceType.CALL_LOG,
                DeviceType.SMS,
                DeviceType.LOCATION
            ),
            limit
        )
    }

    /**
     * 获取影像数据记录（相机、相册）
     */
    fun getImageRecords(limit: Int = 30): List<AppUsage> {
        return getRecordsByDeviceTypes(
            listOf(
                DeviceType.CAMERA,
                DeviceType.GALLERY
            ),
            limit
        )
    }

    /**
     * 获取时间轴记录（支持多选，按时间倒序）
     */
    fun getTimelineRecords(deviceTypes: List<DeviceType>, limit: Int = 200): List<UsageHistory> {
        val history = mutableListOf<UsageHistory>()
        val db = database.readableDatabase

        // Enum names are quoted and joined straight into the IN list, for example 'CAMERA','SMS'.
        val deviceTypeStr = deviceTypes.joinToString(",") { "'${it.name}'" }

        // is_background / risk_level 读取失败时分别按 false / null 处理
        val cursor = db.rawQuery(
            """
                SELECT $COLUMN_PACKAGE_NAME, $COLUMN_APP_NAME, $COLUMN_DEVICE_TYPE, $COLUMN_TIMESTAMP, $COLUMN_DURATION, is_background, risk_level
                FROM $TABLE_USAGE
                WHERE $COLUMN_DEVICE_TYPE IN ($deviceTypeStr)
                ORDER BY $COLUMN_TIMESTAMP DESC
                LIMIT ?
            """.trimIndent(),
            arrayOf(limit.toString())
        )

        // Column positions follow the SELECT order above.
        while (cursor.moveToNext()) {
            val packageName = cursor.getString(0)
            val appName = cursor.getString(1)
            val deviceTypeName = cursor.getString(2)
            val timestamp = cursor.getLong(3)
            val duration = cursor.getInt(4)
            val isBackground = try { cursor.getInt(5) == 1 } catch(_: Exception) { false }
            // Rows written without a risk level, such as the sample rows, come back with a null
            // risk.
            val riskLevel = try { cursor.getString(6) } catch(_: Exception) { null }

            history.add(
                UsageHistory(
                    packageName = packageName,
                    appName = appName,
                    deviceType = DeviceType.valueOf(deviceTypeName),
                    timestamp = timestamp,
                    duration = duration,
                    isBackground = isBackground,
                    riskLevel = riskLevel
                )
            )
        }

        cursor.close()
        db.close()

        // SQL LIMIT already caps the row count. take also requires a non-negative limit and throws
        // otherwise.
        return history.take(limit)
    }

    /**
     * 获取最近的后台记录（不去重）
     * @param deviceTypes 关注的设备类型列表
     * @param sinceTime 起始时间戳
     */
    fun getRecentBackgroundRecords(deviceTypes: List<DeviceType>, sinceTime: Long): List<UsageHistory> {
        val list = mutableListOf<UsageHistory>()
        val db = database.readableDatabase
        // Same IN-list building as the timeline. Here the time bound is inclusive, and there is no
        // row limit.
        val typeStr = deviceTypes.joinToString(",") { "'${it.name}'" }

        // 查询：时间晚于sinceTime && 设备类型匹配 && 是后台 (is_background=1)
        val sql = """
            SELECT $COLUMN_PACKAGE_NAME, $COLUMN_APP_NAME, $COLUMN_DEVICE_TYPE, $COLUMN_TIMESTAMP, $COLUMN_DURATION, is_background
            FROM $TABLE_USAGE
            WHERE $COLUMN_DEVICE_TYPE IN ($typeStr)
              AND $COLUMN_TIMESTAMP >= ?
              AND is_background = 1
            ORDER BY $COLUMN_TIMESTAMP DESC
        """.trimIndent()

        // Every returned row passed the is_background = 1 filter, so the flag is set to true
        // rather than read.
        val cursor = db.rawQuery(sql, arrayOf(sinceTime.toString()))
        while (cursor.moveToNext()) {
            list.add(
                UsageHistory(
                    packageName = cursor.getString(0),
                    appName = cursor.getString(1),
                    deviceType = DeviceType.valueOf(cursor.getString(2)),
                    timestamp = cursor.getLong(3),
                    duration = cursor.getInt(4),
                    isBackground = true
                )
            )
        }
        cursor.close()
        db.close()
        return list
    }

    /**
     * 获取指定设备类型的记录（内部方法）
     * 排除系统应用
     */
    private fun getRecordsByDeviceTypes(deviceTypes: List<DeviceType>, limit: Int): List<AppUsage> {
        val records = mutableListOf<AppUsage>()
        val db = database.readableDatabase

        // DISTINCT covers package, app name, timestamp and risk level together. Rows from one
        // batch write (same instant, different device types) therefore collapse into one entry,
        // unless their risk levels differ. LIMIT applies before the system-app filter, so the
        // result can hold fewer than limit entries.
        val deviceTypeStr = deviceTypes.joinToString(",") { "'${it.name}'" }

        // 读取最新记录（含 risk_level）
        val cursor = db.rawQuery("""
            SELECT DISTINCT $COLUMN_PACKAGE_NAME, $COLUMN_APP_NAME, $COLUMN_TIMESTAMP, risk_level
            FROM $TABLE_USAGE
            WHERE $COLUMN_DEVICE_TYPE IN ($deviceTypeStr)
            ORDER BY $COLUMN_TIMESTAMP DESC
            LIMIT ?
        """.trimIndent(), arrayOf(limit.toString()))

        while (cursor.moveToNext()) {
            val packageName = cursor.getString(0)
            val appName = cursor.getString(1)
            val timestamp = cursor.getLong(2)

            // 读取 risk_level（读取失败时忽略）
            val riskLevel = try { cursor.getString(3) } catch (_: Exception) { null }

            // System apps are dropped after the row is read, so they still use up slots of the SQL
            // limit.
            if (isSystemApp(packageName)) continue

            // Collects every requested device type that this package logged at this exact
            // timestamp. Example: a batch at instant t wrote CAMERA and SMS rows, so the single
            // distinct row turns into one entry with the camera and SMS flags both true.
            val deviceCursor = db.query(
                TABLE_USAGE,
                arrayOf(COLUMN_DEVICE_TYPE),
                "$COLUMN_PACKAGE_NAME = ? AND $COLUMN_TIMESTAMP = ? AND $COLUMN_DEVICE_TYPE IN ($deviceTypeStr)",
                arrayOf(packageName, timestamp.toString()),
                null, null, null
            )

            val detectedDeviceTypes = mutableSetOf<DeviceType>()
            while (deviceCursor.moveToNext()) {
                val typeName = deviceCursor.getString(0)
                // Names that are not DeviceType constants are skipped. Types outside the requested
                // list are filtered again here.
                try { val type = DeviceType.valueOf(typeName); if (deviceTypes.contains(type)) detectedDeviceTypes.add(type) } catch (_: IllegalArgumentException) {}
            }
            deviceCursor.close()

            val camera = detectedDeviceTypes.contains(DeviceType.CAMERA)
            val microphone = detectedDeviceTypes.contains(DeviceType.MICROPHONE)
            val location = detectedDeviceTypes.contains(DeviceType.LOCATION)
            val gallery = detectedDeviceTypes.contains(DeviceType.GALLERY)
            val contacts = detectedDeviceTypes.contains(DeviceType.CONTACTS)
            val callLog = detectedDeviceTypes.contains(DeviceType.CALL_LOG)
            val sms = detectedDeviceTypes.contains(DeviceType.SMS)

            // lastActiveTime is the row timestamp.
            records.add(
                AppUsage(
                    packageName = packageName,
                    appName = appName,
                    isUsingCamera = camera,
                    isUsingMicrophone = microphone,
                    isUsingLocation = location,
                    isUsingGallery = gallery,
                    isUsingContacts = contacts,
                    isUsingCallLog = callLog,
                    isUsingSMS = sms,
                    lastActiveTime = timestamp
                )
            )
        }

        cursor.close()
        db.close()

        return records
    }

    /**
     * 写入时计算风险等级
     */
    private fun computeRiskLevelForWrite(
        packageName: String,
        currentDevice: DeviceType,
        timestamp: Long,
        isBackground: Boolean
    ): String {
        // 前台不算高危
        if (!isBackground) return "SAFE"

        // 后台逻辑：查询该包在当前时间点前后 5 秒内的后台设备权限，并加上当前请求的权限
        val bgPermissions = getAllBackgroundPermissionsForApp(packageName, timestamp).toMutableSet()
        // The current device is always added, so a background write sees at least one type.
        // Example: a background MICROPHONE write with a background LOCATION row within ±5 s gives
        // two types and "MEDIUM". A nearby MICROPHONE row alone gives one type and "LOW".
        bgPermissions.add(currentDevice)

        return when {
            bgPermissions.size >= 2 -> "MEDIUM" // 后台高危 (多权限)
            bgPermissions.size == 1 -> "LOW"    // 后台低危 (单权限)
            else -> "SAFE"
        }
    }

    /**
     * 获取存储的风险等级（用于展示）
     */
    fun getStoredRiskLevel(packageName: String, timestamp: Long): String? {
        val db = database.readableDatabase
        // Looks within ±5 s of the timestamp across all device types and both flags, and takes the
        // newest row. It returns null when there is no row or when the stored risk is NULL.
        val cursor = db.query(
            TABLE_USAGE,
            arrayOf("risk_level"),
            "$COLUMN_PACKAGE_NAME = ? AND $COLUMN_TIMESTAMP BETWEEN ? AND ?",
            arrayOf(packageName, (timestamp - 5000).toString(), (timestamp + 5000).toString()),
            null, null, "$COLUMN_TIMESTAMP DESC", "1"
        )
        val risk = if (cursor.moveToFirst()) cursor.getString(0) else null
        cursor.close()
        db.close()
        return risk
    }

    /**
     * 判断是否为系统应用
     * 根据“用户应用前缀”、“硬白名单”和系统标记来判断
     */
    private fun isSystemApp(packageName: String): Boolean {
        // 0. 以下应用无论如何都不视为系统应用
        val userAppsPrefix = listOf(
            "com.tencent.", // 腾讯系
            "com.ss.android.", // 字节抖音/头条
            "com.bytedance.", // 字节其他
            "com.alipay.", // 支付宝
            "com.alibaba.", // 阿里系
            "com.meituan.", // 美团
            "com.baidu." // 百度
        )
        // These prefixes are checked first, so matching packages count as user apps even if the
        // system flag is set. The list after this uses prefix matching too, so an entry also
        // covers every package name that begins with it.
        if (userAppsPrefix.any { packageName.startsWith(it) }) return false

        // 企业微信也不算系统应用
        if (packageName == "com.tencent.wework") return false

        // 1. 检查硬编码的系统白名单（Android底层核心）
        if (systemPackages.any { packageName.startsWith(it) }) return true

        // 2. 检查 Android FLAG_SYSTEM 标记
        // 只有获取到了 ApplicationInfo，且判定为 SYSTEM 时才返回 true
        try {
            // Asks the package manager for the installed app's flags. An uninstalled package
            // throws and falls through to false.
            val pm = context.packageManager
            val appInfo = pm.getApplicationInfo(packageName, 0)
            // Only the FLAG_SYSTEM bit decides the result here.
            return (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: Exception) {
            // 包不存在，视为非系统应用
        }

        // Unknown or uninstalled packages end up as non-system.
        return false
    }

    /**
     * 添加调试测试记录（仅用于调试）
     * 添加几条模拟的使用记录
     */
    fun addDebugTestRecords() {
        Log.d("UsageHistoryRepository", "========================================")
        Log.d("UsageHistoryRepository", "🧪 开始添加调试测试记录")
        Log.d("UsageHistoryRepository", "========================================")

        // The three sample rows are spaced one minute apart, counting back from now.
        val now = System.currentTimeMillis()

        // 使用事务批量插入
        val db = database.writableDatabase
        // All three sample inserts share one transaction.
        db.beginTransaction()

        try {
            // 添加QQ使用麦克风记录
            val qqValues = ContentValues().apply {
                // These sample rows set neither is_background nor risk_level.
                put("package_name", "com.tencent.mobileqq")
                put("app_name", "QQ")
                put("device_type", "MICROPHONE")
                put("timestamp", now)
                put("duration", 10)
            }
            db.insert(TABLE_USAGE, null, qqValues)
            Log.d("UsageHistoryRepository", "✅ 添加测试记录: QQ - 麦克风")

            // 添加微信使用麦克风记录
            val wxValues = ContentValues().apply {
                put("package_name", "com.tencent.mm")
                put("app_name", "微信")
                put("device_type", "MICROPHONE")
                // 60 * 1000 ms, one minute before the first row.
                put("timestamp", now - 60 * 1000)  // 1分钟前
                put("duration", 15)
            }
            db.insert(TABLE_USAGE, null, wxValues)
            Log.d("UsageHistoryRepository", "✅ 添加测试记录: 微信 - 麦克风")

            // 添加抖音使用相机记录
            val tiktokValues = ContentValues().apply {
                put("package_name", "com.ss.android.ugc.aweme")
                put("app_name", "抖音")
                put("device_type", "CAMERA")
                // 2 * 60 * 1000 ms, two minutes before the first row.
                put("timestamp", now - 2 * 60 * 1000)  // 2分钟前
                put("duration", 20)
            }
            db.insert(TABLE_USAGE, null, tiktokValues)
            Log.d("UsageHistoryRepository", "✅ 添加测试记录: 抖音 - 相机")

            // Only reached after all three inserts.
            db.setTransactionSuccessful()

            Log.d("UsageHistoryRepository", "========================================")
            Log.d("UsageHistoryRepository", "✨ 测试记录添加成功！共添加3条")
            Log.d("UsageHistoryRepository", "========================================")
        } catch (e: Exception) {
            // The exception is logged, not rethrown. endTransaction then rolls back any samples
            // already inserted.
            Log.e("UsageHistoryRepository", "❌ 添加测试记录失败", e)
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * 清空所有记录（仅用于调试）
     */
    fun clearAllRecords() {
        Log.d("UsageHistoryRepository", "🗑️ 清空所有记录")
        val db = database.writableDatabase
        // A delete with no where clause removes every row and returns how many it removed.
        val deleted = db.delete(TABLE_USAGE, null, null)
        db.close()
        Log.d("UsageHistoryRepository", "✅ 已删除 $deleted 条记录")
    }

    /**
     * 查询并打印所有记录（仅用于调试）
     */
    fun debugPrintAllRecords() {
        Log.d("UsageHistoryRepository", "========================================")
        Log.d("UsageHistoryRepository", "📊 数据库中的所有记录")
        Log.d("UsageHistoryRepository", "========================================")

        val db = database.readableDatabase
        val cursor = db.rawQuery("""
            SELECT app_name, package_name, device_type, timestamp
            FROM $TABLE_USAGE
            ORDER BY timestamp DESC
            LIMIT 50
        """.trimIndent(), null)

        // count is the size of this result, which LIMIT 50 caps, not the table total.
        Log.d("UsageHistoryRepository", "📦 总记录数: ${cursor.count}")

        var index = 1
        while (cursor.moveToNext()) {
            val appName = cursor.getString(0)
            val packageName = cursor.getString(1)
            val deviceType = cursor.getString(2)
            val timestamp = cursor.getLong(3)

            // Age is measured in seconds, against the clock at the moment each line is logged.
            Log.d("UsageHistoryRepository", "$index. $appName ($packageName) - $deviceType - ${(System.currentTimeMillis() - timestamp) / 1000}秒前")
            index++
        }

        cursor.close()
        db.close()

        Log.d("UsageHistoryRepository", "========================================")
    }

    /**
     * 获取某包名在某时刻的所有后台权限使用（用于风险评估）
     */
    fun getAllBackgroundPermissionsForApp(packageName: String, timestamp: Long): Set<DeviceType> {
        // Used by the risk computation. It opens and closes its own handle, so it cannot share a
        // caller's open one.
        val db = database.readableDatabase
        val set = mutableSetOf<DeviceType>()
        // 查询 [timestamp-5000, timestamp+5000] 区间内，且 is_background=1
        val cursor = db.query(
            TABLE_USAGE,
            arrayOf(COLUMN_DEVICE_TYPE, COLUMN_TIMESTAMP, "is_background"),
            "$COLUMN_PACKAGE_NAME = ? AND $COLUMN_TIMESTAMP BETWEEN ? AND ? AND is_background = 1",
            arrayOf(packageName, (timestamp - 5000).toString(), (timestamp + 5000).toString()),
            null, null, "$COLUMN_TIMESTAMP DESC"
        )
        // The set keeps each device type once, however many rows fall in the ±5 s window. Unknown
        // names are skipped.
        while (cursor.moveToNext()) {
            val deviceTypeStr = cursor.getString(0)
            try { set.add(DeviceType.valueOf(deviceTypeStr)) } catch (_: Exception) {}
        }
        cursor.close()
        db.close()
        return set
    }

    /**
     * 判断该包在 [timestamp - timeWindow, timestamp + timeWindow] 内是否有前台记录
     */
    fun hasForegroundRecordNearby(packageName: String, timestamp: Long, timeWindow: Long): Boolean {
        val db = database.readableDatabase
        // 查询是否存在 is_background = 0 的记录
        val cursor = db.query(
            TABLE_USAGE,
            arrayOf("timestamp"), // 这里不需要 device_type，只要这个包在这个时间点有记录即可
            "$COLUMN_PACKAGE_NAME = ? AND $COLUMN_TIMESTAMP BETWEEN ? AND ? AND is_background = 0",
            arrayOf(packageName, (timestamp - timeWindow).toString(), (timestamp + timeWindow).toString()),
            null, null, null, "1"
        )
        // LIMIT 1 makes the count 0 or 1. Example: timestamp 10,000 with timeWindow 3,000 checks
        // [7,000, 13,000], bounds included.
        val exists = cursor.count > 0
        cursor.close()
        db.close()
        return exists
    }
}
