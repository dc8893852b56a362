/*
 * Lists the last seven days of usage records for the one package named in the "package_name"
 * extra, with "app_name" as its display label. onCreate calls initViews, then setupRecyclerView,
 * then loadHistoryData, and this order matters: loading reads the repository made in initViews and
 * the adapter made in setupRecyclerView. Loading turns the raw records into one record per minute
 * and device type. It clears the background flag when there is evidence of a foreground open, then
 * sorts newest first. The result drives the list, the empty state and three summary counters.
 */
package com.OBRENEX.YSD.PDB

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.OBRENEX.YSD.PDB.adapter.AppHistoryAdapter
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.UsageHistory
import com.OBRENEX.YSD.PDB.service.ReliableMonitoringService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class AppHistoryActivity : AppCompatActivity() {
    
    private lateinit var appIcon: ImageView
    private lateinit var appNameText: TextView
    private lateinit var totalRecordsText: TextView
    private lateinit var todayRecordsText: TextView
    private lateinit var lastUsedText: TextView
    private lateinit var historyRecyclerView: RecyclerView
    private lateinit var emptyStateLayout: LinearLayout
    
    private lateinit var adapter: AppHistoryAdapter
    private lateinit var historyRepository: UsageHistoryRepository
    
    private var appPackageName: String = ""
    private var appName: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_history)
        
        // 获取传递的数据
        appPackageName = intent.getStringExtra("package_name") ?: ""
        appName = intent.getStringExtra("app_name") ?: "未知应用"
        
        // Finishing here before initViews leaves the lateinit views unset, so the return is needed
        // to keep later code from touching them.
        if (appPackageName.isEmpty()) {
            finish()
            return
        }
        
        initViews()
        setupRecyclerView()
        loadHistoryData()
    }
    
    private fun initViews() {
        appIcon = findViewById(R.id.appIcon)
        appNameText = findViewById(R.id.appNameText)
        totalRecordsText = findViewById(R.id.totalRecordsText)
        todayRecordsText = findViewById(R.id.todayRecordsText)
        lastUsedText = findViewById(R.id.lastUsedText)
        historyRecyclerView = findViewById(R.id.historyRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        
        historyRepository = UsageHistoryRepository(this)
        
        // 设置应用信息
        appNameText.text = appName
        
        // 设置应用图标
        try {
            // PackageManager throws when the package is no longer installed, so the platform
            // default icon is shown instead.
            val icon = packageManager.getApplicationIcon(appPackageName)
            appIcon.setImageDrawable(icon)
        } catch (e: Exception) {
            appIcon.setImageResource(android.R.drawable.sym_def_app_icon)
        }
        
        // 返回按钮
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
    }
    
    private fun setupRecyclerView() {
        adapter = AppHistoryAdapter()
        historyRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@AppHistoryActivity)
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // activity's field is named explicitly.
            adapter = this@AppHistoryActivity.adapter
        }
    }
    
    private fun loadHistoryData() {
        // 加载最近7天的数据
        val records = historyRepository.get7DayHistory(appPackageName)

        // 以分钟为粒度、同一 deviceType 去重，每组保留时间最新的记录。
        val dedupMap = LinkedHashMap<String, UsageHistory>()
        // Example: timestamps 125000 and 170000 with the same device type both give minuteKey 2
        // and share a key, so the later one (170000) is kept. With equal timestamps the first one
        // seen stays.
        for (rec in records) {
            // key 使用分钟时间戳和设备类型做去重
            val minuteKey = rec.timestamp / 60000L
            val key = "${minuteKey}-${rec.deviceType.name}"
            val existing = dedupMap[key]
            if (existing == null || rec.timestamp > existing.timestamp) {
                dedupMap[key] = rec.copy()
            }
        }

        // 若 60 秒内存在前台记录，则视为新解锁前台并标记为非后台。
        val sorted = dedupMap.values.map { rec ->
            // 如果附近 60s 内存在前台记录，强制视为前台解锁
            val hasForegroundNearby = historyRepository.hasForegroundRecordNearby(appPackageName, rec.timestamp, 60_000)

            // 额外的宽松判断：记录在 60s 内，且 appLastOpenTime 与记录相差不超过 60s，则视为前台解锁
            val foregroundOpenThreshold = 60_000L
            val now = System.currentTimeMillis()
            // The shared map on the monitoring service gives 0 for an unknown package or on any
            // exception, and 0 switches off the second check below.
            val lastOpenTime = try {
                ReliableMonitoringService.appLastOpenTime[appPackageName] ?: 0L
            } catch (e: Exception) { 0L }
            // Example: now 1000000, record 970000 (30 s old), last open 950000 gives a gap of
            // 20000, which is within 60000, so this is true. A record older than 60 s never
            // passes, and a record earlier than the last open always passes the gap test.
            val isRecentForegroundOpen = (now - rec.timestamp <= foregroundOpenThreshold) && lastOpenTime > 0L && (rec.timestamp - lastOpenTime) <= foregroundOpenThreshold

            // The override can only turn a record into foreground; a record stored as foreground
            // is never marked background.
            val finalIsBackground = if (hasForegroundNearby || isRecentForegroundOpen) false else rec.isBackground
            rec.copy(isBackground = finalIsBackground)
        }.sortedByDescending { it.timestamp }
        
        if (sorted.isEmpty()) {
            // 显示空状态
            historyRecyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE
            // With no records the counters show 0, 0 and "--".
            updateStatistics(emptyList())
        } else {
            // 显示数据
            historyRecyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
            adapter.updateData(sorted)
            updateStatistics(sorted)
        }
    }
    
    private fun updateStatistics(records: List<UsageHistory>) {
        // The total counts deduplicated records, so it can be lower than the number of stored
        // rows.
        totalRecordsText.text = records.size.toString()
        
        // 计算今日记录数
        val today = Calendar.getInstance()
        // Zeroing the time fields gives local midnight in the default time zone, the lower bound
        // for the today count.
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)
        val todayStart = today.timeInMillis
        
        val todayCount = records.count { it.timestamp >= todayStart }
        todayRecordsText.text = todayCount.toString()
        
        // 最后使用时间
        if (records.isNotEmpty()) {
            // maxByOrNull does not depend on the list's order, so the result holds for unsorted
            // input too.
            val lastRecord = records.maxByOrNull { it.timestamp }
            val lastUsedTime = lastRecord?.timestamp ?: 0L
            lastUsedText.text = formatRelativeTime(lastUsedTime)
        } else {
            lastUsedText.text = "--"
        }
    }
    
    /**
     * 格式化相对时间（如：2小时前、3天前等）
     */
    private fun formatRelativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        
        // Each branch truncates. Example: a diff of 90 minutes is under a day, toHours gives 1,
        // and the text is "1小时前". A future timestamp gives a negative diff and falls into "刚刚".
        // Anything from seven days on shows the month and day instead.
        return when {
            diff < TimeUnit.MINUTES.toMillis(1) -> "刚刚"
            diff < TimeUnit.HOURS.toMillis(1) -> {
                val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
                "${minutes}分钟前"
            }
            diff < TimeUnit.DAYS.toMillis(1) -> {
                val hours = TimeUnit.MILLISECONDS.toHours(diff)
                "${hours}小时前"
            }
            diff < TimeUnit.DAYS.toMillis(7) -> {
                val days = TimeUnit.MILLISECONDS.toDays(diff)
                "${days}天前"
            }
            else -> {
                // 只 MM-dd，无具体时间
                val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
                sdf.format(Date(timestamp))
            }
        }
    }
}
