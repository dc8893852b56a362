/*
 * Renders either a per-app risk list or a day-grouped usage timeline, and the timeline takes over
 * view types, holder creation, binding and item count whenever rows is non-empty. The app mode is
 * fed by updateData plus three lookup maps whose keys are "package_timestamp" session strings (one
 * map also falls back to plain package names), and every update triggers a full redraw. Each app
 * row's badge comes from a chain: stored risk from the repository, then foreground checks that
 * return SAFE, then the session risk map, then a count of background permissions. Revoke taps go
 * to the constructor callback, and row taps open AppHistoryActivity with package and app name
 * extras.
 */
package com.OBRENEX.YSD.PDB.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.RiskLevel
import com.OBRENEX.YSD.PDB.model.UsageHistory
import com.OBRENEX.YSD.PDB.util.EnhancedPermissionMonitor

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 风险记录适配器
 * 
 * 设计要点：
 * 1. 显示应用图标
 * 2. 显示应用名
 * 3. 显示使用时间
 * 4. 显示权限标签（麦克风、GPS等）
 * 5. 显示风险等级
 * 6. 显示撤回权限按钮
 * 7. 显示时间轴指示器
 */
class RiskRecordsAdapter(
    private val onRevokePermissionClick: (AppUsage) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backs the app mode only, and is read by position only while rows is empty.
     */
    private val appList = mutableListOf<AppUsage>()
    /**
     * Despite the name, lookups use "package_lastActiveTime" keys, either an exact match or the
     * first same-package key within 60 seconds.
     */
    private var riskByPackage: Map<String,RiskLevel> = emptyMap()
    /**
     * Looked up first by the matched session key and then by the bare package name, so either key
     * style works here.
     */
    private var backgroundPermissionsByPackage: Map<String,Set<DeviceType>> = emptyMap()
    /**
     * Per-session flags for each permission type; a true flag colours that tag orange and counts
     * toward the fallback risk.
     */
    private var permissionBackgroundStatusByPackage: Map<String, Map<DeviceType, Boolean>> = emptyMap()
    /**
     * Shared formatter for the app-mode time (month-day hour:minute in the device locale); the
     * timeline builds its own formatters.
     */
    private val dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

    /**
     * TYPE_APP is never stored in a Row; it is only the fallback returned by getItemViewType.
     */
    private val TYPE_HEADER = 0
    private val TYPE_RECORD = 1
    private val TYPE_APP = 2
    // 带标题的时间轴数据行
    private data class Row(val type:Int, val title:String? = null, val record: UsageHistory? = null)
    /**
     * Built only by updateTimeline, with each header placed before the records of its day; any
     * content here switches the whole adapter to timeline mode.
     */
    private val rows = mutableListOf<Row>()

    // 增强版权限监控（延迟初始化）
    private var enhancedMonitor: EnhancedPermissionMonitor? = null

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position or an empty timeline counts as an app row, so the app-list
        // mode only ever sees TYPE_APP, and its recycled holders never mix with timeline ones.
        return rows.getOrNull(position)?.type ?: TYPE_APP
    }

    // ViewHolder类
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every id must exist in item_risk_record, because a missing view fails the non-null
         * property when the holder is created.
         */
        val appIcon: ImageView = itemView.findViewById(R.id.appIcon)
        val appName: TextView = itemView.findViewById(R.id.appName)
        val usageTime: TextView = itemView.findViewById(R.id.usageTime)
        val permissionChips: ViewGroup = itemView.findViewById(R.id.permissionChips)
        val riskLevelView: TextView = itemView.findViewById(R.id.riskLevel)
        val revokeButton: TextView = itemView.findViewById(R.id.revokePermissionButton)
        val timelineIndicator: View = itemView.findViewById(R.id.timelineIndicator)
    }

    // 时间轴日期标题
    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) { val title: TextView = itemView as TextView }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Choice rests on rows as well as viewType: headers get HeaderHolder, timeline records get
        // a holder with no fields, and app mode gets ViewHolder.
        return if (rows.isNotEmpty() && viewType == TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_timeline_header, parent, false)
            HeaderHolder(v)
        } else {
            val layoutId = if (rows.isNotEmpty()) R.layout.item_timeline_record else R.layout.item_risk_record
            val v = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            // The anonymous holder keeps no view references, so record binding calls findViewById
            // on every bind.
            if (rows.isNotEmpty()) object : RecyclerView.ViewHolder(v) {} else ViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (rows.isNotEmpty()) {
            val row = rows[position]
            if (holder is HeaderHolder) {
                holder.title.text = row.title ?: ""
            } else {
                val item = holder.itemView
                // A record row without a record returns early and keeps whatever a recycled view
                // showed before.
                val rec = row.record ?: return
                val icon = item.findViewById<ImageView>(R.id.icon)
                // getApplicationIcon throws for a package that is not installed, so the system
                // default icon is shown instead.
                try { icon.setImageDrawable(item.context.packageManager.getApplicationIcon(rec.packageName)) } catch (_:Exception) { icon.setImageResource(android.R.drawable.sym_def_app_icon) }
                item.findViewById<TextView>(R.id.appName).text = rec.appName
                // Only hour and minute are shown, because the day is already given by the header
                // row above.
                item.findViewById<TextView>(R.id.time).text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(rec.timestamp))
                // The when is used as a value, so it must cover every DeviceType; adding a type
                // needs a label here.
                val label = when(rec.deviceType){
                    DeviceType.MICROPHONE -> "使用麦克风"
                    DeviceType.CAMERA -> "使用相机"
                    DeviceType.LOCATION -> "使用位置"
                    DeviceType.GALLERY -> "访问存储/相册"
                    DeviceType.CONTACTS -> "访问通讯录"
                    DeviceType.CALL_LOG -> "访问通话记录"
                    DeviceType.SMS -> "访问短信"
                }
                // Background records wrap the label, e.g. a background location record reads
                // "后台获取（使用位置）".
                val usageText = if (rec.isBackground) "后台获取（$label）" else label
                item.findViewById<TextView>(R.id.usageLabel).text = usageText
                // The listener is replaced on each bind so a recycled view opens the history of
                // the record it now shows.
                item.setOnClickListener {
                    val ctx = item.context
                    val intent = Intent(ctx, com.OBRENEX.YSD.PDB.AppHistoryActivity::class.java).apply {
                        putExtra("package_name", rec.packageName)
                        putExtra("app_name", rec.appName)
                    }
                    ctx.startActivity(intent)
                }
            }
            return
        }
        // The cast relies on onCreateViewHolder having built a ViewHolder while rows was empty.
        val appHolder = holder as ViewHolder
        val app = appList[position]
        
        // 设置应用图标
        try {
            val icon = holder.itemView.context.packageManager.getApplicationIcon(app.packageName)
            appHolder.appIcon.setImageDrawable(icon)
        } catch (e: Exception) {
            appHolder.appIcon.setImageResource(android.R.drawable.sym_def_app_icon)
        }
        
        // 设置应用名称
        appHolder.appName.text = app.appName
        
        // 设置使用时间
        appHolder.usageTime.text = dateFormat.format(Date(app.lastActiveTime))

        // 设置权限标签 - 逐个显示权限
        val permissionTags = mutableListOf<Pair<String, DeviceType>>()
        // Tags are added in a fixed order (microphone, camera, location, gallery, contacts, call
        // log, SMS), and that order decides their grid positions.
        if (app.isUsingMicrophone) permissionTags.add("麦克风" to DeviceType.MICROPHONE)
        if (app.isUsingCamera) permissionTags.add("相机" to DeviceType.CAMERA)
        if (app.isUsingLocation) permissionTags.add("GPS位置" to DeviceType.LOCATION)
        if (app.isUsingGallery) permissionTags.add("存储/相册" to DeviceType.GALLERY)
        if (app.isUsingContacts) permissionTags.add("通讯录" to DeviceType.CONTACTS)
        if (app.isUsingCallLog) permissionTags.add("通话记录" to DeviceType.CALL_LOG)
        if (app.isUsingSMS) permissionTags.add("短信" to DeviceType.SMS)

        // 设置风险等级
        val riskLevel = computeAccurateRisk(appHolder, app)
        // The badge is always visible; only its text and background change with the level.
        appHolder.riskLevelView.visibility = View.VISIBLE
        when (riskLevel) {
            // HIGH_RISK and MEDIUM_HIGH_RISK share the medium label and background, while SAFE and
            // every other level show "安全" on the low background.
            RiskLevel.HIGH_RISK, RiskLevel.MEDIUM_HIGH_RISK -> {
                appHolder.riskLevelView.text = "中风险"
                appHolder.riskLevelView.setBackgroundResource(R.drawable.risk_level_medium)
            }
            RiskLevel.LOW_RISK -> {
                appHolder.riskLevelView.text = "低风险"
                appHolder.riskLevelView.setBackgroundResource(R.drawable.risk_level_low)
            }
            RiskLevel.SAFE -> {
                appHolder.riskLevelView.text = "安全"
                appHolder.riskLevelView.setBackgroundResource(R.drawable.risk_level_low)
            }
            else -> {
                // 其他风险等级
                appHolder.riskLevelView.text = "安全"
                appHolder.riskLevelView.setBackgroundResource(R.drawable.risk_level_low)
            }
        }

        // 两列网格显示权限标签
        appHolder.permissionChips.removeAllViews()
        // Old chips are removed first, so the placeholder never stacks on tags left over from a
        // recycled row.
        if (permissionTags.isEmpty()) {
            // 无权限时显示提示
            val tagView = TextView(holder.itemView.context).apply {
                text = "无近期权限"
                setTextColor(holder.itemView.context.getColor(R.color.text_white_secondary))
                textSize = 12f
            }
            appHolder.permissionChips.addView(tagView)
        } else {
            // Holds the row being filled; a new one is created at every even index.
            var currentRow: LinearLayout? = null
            permissionTags.forEachIndexed { index, (permissionName, permissionType) ->
                // 每2个权限一行
                if (index % 2 == 0) {
                    // Five tags, for example, start rows at indexes 0, 2 and 4, giving rows of
                    // two, two and one tags.
                    currentRow = LinearLayout(holder.itemView.context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = android.view.Gravity.END
                    }
                    val rowParams = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Rows after the first are spaced 6 pixels apart; the value is raw pixels, not
                    // dp.
                    if (index > 0) rowParams.topMargin = 6
                    appHolder.permissionChips.addView(currentRow, rowParams)
                }
                
                val tagView = TextView(holder.itemView.context).apply {
                    text = permissionName
                    // 根据当前权限背景状态设置颜色
                    val isBackground = getPermissionBackgroundStatus(app, permissionType)
                    // The colour comes from the session lookup in getPermissionBackgroundStatus:
                    // orange for background access, white otherwise.
                    setTextColor(
                        if (isBackground) holder.itemView.context.getColor(android.R.color.holo_orange_light)
                        else holder.itemView.context.getColor(android.R.color.white)
                    )
                    textSize = 11f
                    // Padding is in raw pixels.
                    setPadding(14, 4, 14, 4)
                    background = holder.itemView.context.getDrawable(R.drawable.permission_tag_bg)
                }
                val tagParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Only the second tag of each pair gets a start margin, separating it from the
                // first.
                if (index % 2 == 1) tagParams.marginStart = 6
                // Index 0 is even, so a row always exists before the first tag is added.
                currentRow?.addView(tagView, tagParams)
            }
        }
        
        // 设置撤回权限按钮
        appHolder.revokeButton.setOnClickListener {
            // The callback receives the app bound at this moment, since the listener is reset on
            // every bind.
            onRevokePermissionClick(app)
        }
        // 整行点击详情
        holder.itemView.setOnClickListener {
            // Uses the same extras as the timeline rows, so both modes open the same history
            // screen.
            val ctx = holder.itemView.context
            val intent = android.content.Intent(ctx, com.OBRENEX.YSD.PDB.AppHistoryActivity::class.java).apply {
                putExtra("package_name", app.packageName)
                putExtra("app_name", app.appName)
            }
            ctx.startActivity(intent)
        }
        
        // 设置时间轴指示器
        appHolder.timelineIndicator.visibility = if (position == appList.size - 1) View.GONE else View.VISIBLE
    }

    /**
     * Counts whichever source is active, matching the mode check in the create and bind methods.
     */
    override fun getItemCount(): Int = if (rows.isNotEmpty()) rows.size else appList.size

    /**
     * Does not clear rows, so a new app list stays hidden while any timeline rows exist.
     */
    fun updateData(newList: List<AppUsage>) {
        appList.clear()
        appList.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Each map is replaced by reference, and the full redraw recomputes every badge and tag
     * colour.
     */
    fun updateRiskMap(map: Map<String,RiskLevel>) {
        riskByPackage = map
        notifyDataSetChanged()
    }

    fun updateBackgroundPermissions(map: Map<String,Set<DeviceType>>) {
        backgroundPermissionsByPackage = map
        notifyDataSetChanged()
    }
    
    fun updatePermissionBackgroundStatus(map: Map<String, Map<DeviceType, Boolean>>) {
        permissionBackgroundStatusByPackage = map
        notifyDataSetChanged()
    }
    
    /**
     * Looks up the exact "package_lastActiveTime" key first, then scans for the first key with the
     * same package whose timestamp lies within 60,000 ms. For example, with package com.a and
     * lastActiveTime 1000000, key "com.a_1030000" matches because 30000 < 60000. Splitting at the
     * last underscore keeps package names that contain underscores intact.
     */
    private fun getPermissionBackgroundStatus(app: AppUsage, permissionType: DeviceType): Boolean {
        // 尝试多个key格式查找权限状态
        var statusKey: String? = "${app.packageName}_${app.lastActiveTime}"
        if (!permissionBackgroundStatusByPackage.containsKey(statusKey)) {
            // 如果没有找到，尝试查找最近的主会话
            for (key in permissionBackgroundStatusByPackage.keys) {
                val parts = listOf(key.substringBeforeLast("_"), key.substringAfterLast("_"))
                if (parts.size >= 2 && parts[0] == app.packageName) {
                    val timestamp = parts[1].toLongOrNull()
                    if (timestamp != null && kotlin.math.abs(timestamp - app.lastActiveTime) < 60000) {
                        statusKey = key
                        break
                    }
                }
            }
        }
        
        val statuses = statusKey?.let { permissionBackgroundStatusByPackage[it] } ?: emptyMap()
        // No matched session, or no entry for this type, counts as foreground access (false).
        return statuses[permissionType] ?: false
    }

    // 时间线刷新
    fun updateTimeline(records: List<UsageHistory>) {
        // An empty list leaves rows empty, which returns the adapter to app mode.
        rows.clear()
        if (records.isEmpty()) { notifyDataSetChanged(); return }
        var lastDayKey: Pair<Int,Int>? = null
        // Records are not sorted here; a header is added whenever the day changes from the
        // previous record, so days that alternate in the input get repeated headers.
        records.forEach { r ->
            val c = java.util.Calendar.getInstance(); c.timeInMillis = r.timestamp
            val dayKey = Pair(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.DAY_OF_YEAR))
            if (lastDayKey == null || dayKey != lastDayKey) {
                rows.add(Row(TYPE_HEADER, dayTitle(r.timestamp), null))
                lastDayKey = dayKey
            }
            rows.add(Row(TYPE_RECORD, null, r))
        }
        notifyDataSetChanged()
    }

    /**
     * Compares year and day-of-year against the current date, taken before the calendar is moved
     * to ts.
     */
    private fun dayTitle(ts: Long): String {
        val cal = java.util.Calendar.getInstance()
        val today = Pair(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.DAY_OF_YEAR))
        cal.timeInMillis = ts
        val d = Pair(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.DAY_OF_YEAR))
        return when {
            d == today -> "今天"
            // "昨天" needs the same year, so a record from 31 December viewed on 1 January gets a
            // month-day title.
            today.second - d.second == 1 && today.first == d.first -> "昨天"
            else -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(ts))
        }
    }

    // 优先使用持久化风险
    private fun computeAccurateRisk(holder: ViewHolder, appUsage: AppUsage): RiskLevel {
        // Stored risk wins over all other sources; "SAFE", "LOW" and "MEDIUM" are mapped, and any
        // other string becomes SAFE.
        try {
            val repo = UsageHistoryRepository(holder.itemView.context.applicationContext)
            val stored = repo.getStoredRiskLevel(appUsage.packageName, appUsage.lastActiveTime)
            if (!stored.isNullOrEmpty()) {
                return when(stored){
                    "SAFE" -> RiskLevel.SAFE
                    "LOW" -> RiskLevel.LOW_RISK
                    "MEDIUM" -> RiskLevel.MEDIUM_HIGH_RISK
                    else -> RiskLevel.SAFE
                }
            }
        } catch (_: Exception) {}
        
        // 初始化增强版监控器
        if (enhancedMonitor == null) {
            // Created once from the application context and reused on every later bind.
            enhancedMonitor = EnhancedPermissionMonitor(holder.itemView.context.applicationContext)
        }
        try {
            val nowTs = System.currentTimeMillis()
            // 1) 即时前台检测（最高优先级）
            val currentPackage = try {
                com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService.currentActivePackage
            } catch (_: Exception) { null }
            // An app that is currently active is treated as in use by the user, so it is SAFE
            // whatever else is recorded.
            if (currentPackage == appUsage.packageName) return RiskLevel.SAFE

            // 2) 前台服务提供的最近前台记录（含切换时间戳）
            val lastPkg = try { com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.lastForegroundPackage } catch (_: Exception) { null }
            val lastSwitchTime = try { com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.lastForegroundSwitchAt } catch (_: Exception) { 0L }
            // The switch must be within 10 seconds: a switch 8000 ms ago to this package returns
            // SAFE. A failed read gives 0, so the gap is huge and this test fails.
            if (nowTs - lastSwitchTime <= 10_000L && lastPkg == appUsage.packageName) {
                return RiskLevel.SAFE
            }

            // 3) 增强版权限监控的前台应用检测
            if (enhancedMonitor?.isAppInForeground(appUsage.packageName) == true) {
                return RiskLevel.SAFE
            }

            // 4) 打开时间窗口（最近60秒内视为正在使用）
            val lastOpen = try { com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.appLastOpenTime[appUsage.packageName] ?: 0L } catch (_: Exception) { 0L }
            // An app opened within the last 60 seconds counts as in use; a missing entry reads as
            // 0 and is skipped.
            if (lastOpen > 0 && nowTs - lastOpen <= 60_000L) {
                return RiskLevel.SAFE
            }
        } catch (_: Exception) {}

        // Find session key and its stored risk
        var sessionRisk: RiskLevel? = null
        // Uses the same exact-then-60-second matching as getPermissionBackgroundStatus, but on the
        // risk map.
        var sessionKey: String? = "${appUsage.packageName}_${appUsage.lastActiveTime}"
        
        if (!riskByPackage.containsKey(sessionKey)) {
            // Reset to null so that, without a match, the background lookups below fall back to
            // the package key.
            sessionKey = null
            // Find the session that contains this timestamp
            for ((key, risk) in riskByPackage) {
                val parts = listOf(key.substringBeforeLast("_"), key.substringAfterLast("_"))
                if (parts.size >= 2 && parts[0] == appUsage.packageName) {
                    val timestamp = parts[1].toLongOrNull()
                    if (timestamp != null && 
                        kotlin.math.abs(timestamp - appUsage.lastActiveTime) < 60000) { // Within 1 minute
                        sessionRisk = risk
                        sessionKey = key
                        break
                    }
                }
            }
        } else {
            sessionRisk = riskByPackage[sessionKey]
        }
        
        // 统计后台获取的权限数量
        val backgroundCount: Int? = try {
            // Counts the true flags of the matched session; with no session this is null and the
            // set size is used instead.
            sessionKey?.let { permissionBackgroundStatusByPackage[it] }?.values?.count { it }
        } catch (_: Exception) { null }
        val bgSet = sessionKey?.let { backgroundPermissionsByPackage[it] }
            ?: backgroundPermissionsByPackage[appUsage.packageName]
            ?: emptySet()
        val badCount = backgroundCount ?: bgSet.size
        
        // Two or more background permissions give MEDIUM_HIGH_RISK, one gives LOW_RISK and none
        // gives SAFE.
        val fallbackRisk = if (badCount >= 2) RiskLevel.MEDIUM_HIGH_RISK else if (badCount == 1) RiskLevel.LOW_RISK else RiskLevel.SAFE
        // A matched session risk overrides the computed fallback.
        return sessionRisk ?: fallbackRisk
    }
}
