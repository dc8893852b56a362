/*
 * Shows the apps that touched sensitive device features, filtered by the record type passed in the
 * launching intent. onCreate checks login and VIP or trial access, then builds the repository,
 * settings, list and a main-thread refresh loop. loadRiskRecords reads up to 200 timeline records
 * and merges records from the same package that fall within 60 seconds into one row. It also
 * builds per-row risk and background-permission maps and pushes everything to the adapter.
 * Refreshes come from the handler loop and from an UPDATE_USAGE broadcast, both active only
 * between onResume and onPause.
 */
package com.OBRENEX.YSD.PDB

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.OBRENEX.YSD.PDB.adapter.RiskRecordsAdapter
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.RiskLevel
import com.OBRENEX.YSD.PDB.model.UsageHistory
import com.OBRENEX.YSD.PDB.ui.Dialogs
import com.OBRENEX.YSD.PDB.utils.AppSettings
import com.OBRENEX.YSD.PDB.utils.VipHelper

/**
 * 🛡️ 风险记录页面
 *
 * - 按记录类型（麦克风、影像、通信、隐私）展示应用对敏感权限的访问记录
 * - 需要登录，且需要VIP（麦克风记录也可使用试用权限）
 * - 点击记录跳转到系统的应用权限设置页面
 * - 每3秒自动刷新
 */
class RiskRecordsActivity : AppCompatActivity() {

    /** 📊 使用记录仓库 */
    private lateinit var historyRepository: UsageHistoryRepository

    /** ⚙️ 应用设置 */
    private lateinit var appSettings: AppSettings

    /** 📱 风险记录列表适配器 */
    private lateinit var adapter: RiskRecordsAdapter

    /** 📋 风险记录列表视图 */
    private lateinit var riskRecordsRecyclerView: RecyclerView

    /** 🔄 定时刷新用的处理器 */
    private lateinit var updateHandler: Handler

    /** ⏰ 定时刷新任务 */
    private lateinit var updateRunnable: Runnable

    /** 🏷️ 当前查看的记录类型 */
    private var recordType: String = ""

    /** 📡 收到使用情况更新广播时重新加载记录 */
    private val usageUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only this custom action triggers a reload; on API 33+ the receiver is registered as
            // not exported, so the broadcast must come from inside the app.
            if (intent?.action == "com.OBRENEX.YSD.PDB.UPDATE_USAGE") {
                loadRiskRecords()
            }
        }
    }

    companion object {
        /** ⏱️ 刷新间隔（毫秒） */
        private const val UPDATE_INTERVAL = 3000L
    }

    /**
     * Views are set up before the access checks, so the title and back button already work while
     * the login dialog is on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_risk_records)

        // 🏷️ 获取记录类型
        recordType = intent.getStringExtra("record_type") ?: "microphone"

        // 🎨 初始化UI
        initViews()

        // 🔐 检查登录状态
        val userToken = LoginActivity.getUserToken(this)
        // Returning here skips initializeDataComponents, so the repository, settings, adapter and
        // handler stay uninitialized until onResume finds a token and initializes them.
        if (userToken == null) {
            Dialogs.showConfirm(
                this,
                "需要登录",
                "查看风险记录需要登录账户。",
                "去登录",
                "取消",
                { finish() },
                {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                }
            )
            return
        }

        // 检查VIP权限（麦克风记录允许试用）
        val hasVip = VipHelper.hasValidVip(this)
        // Trial access counts only for the microphone type; every other record type needs a valid
        // VIP.
        val hasTrialAccess = VipHelper.hasActiveTrial(this) && recordType == "microphone"

        if (!hasVip && !hasTrialAccess) {
            val intent = Intent(this, VipActivity::class.java)
            startActivity(intent)
            // The screen is closed after handing off to VipActivity, so coming back goes through
            // the launcher again rather than a half-initialized screen.
            finish()
            return
        }

        // 初始化数据组件
        initializeDataComponents()
    }

    /**
     * 初始化数据组件
     */
    private fun initializeDataComponents() {
        // Must run before any loadRiskRecords call, since that method reads historyRepository and
        // adapter, both lateinit.
        historyRepository = UsageHistoryRepository(this)
        appSettings = AppSettings(this)

        // 🔧 调试：打印当前数据库中的所有记录
        Log.d("RiskRecordsActivity", "========================================")
        Log.d("RiskRecordsActivity", "📱 RiskRecordsActivity 启动")
        Log.d("RiskRecordsActivity", "📝 记录类型: $recordType")
        Log.d("RiskRecordsActivity", "🎯 显示真实监控数据（不添加测试记录）")
        Log.d("RiskRecordsActivity", "========================================")
        // Dumps every stored record to the log each time the data components are initialized.
        historyRepository.debugPrintAllRecords()

        // 设置RecyclerView
        setupRecyclerView()

        // 设置定时更新
        setupPeriodicUpdate()

        // 加载数据
        loadRiskRecords()
    }

    /**
     * 初始化UI组件
     */
    private fun initViews() {
        riskRecordsRecyclerView = findViewById(R.id.riskRecordsRecyclerView)

        // 设置标题
        val titleText = findViewById<TextView>(R.id.titleText)
        // A missing extra was already defaulted to "microphone" in onCreate, so the generic title
        // appears only for an unrecognized type string.
        titleText?.text = when (recordType) {
            "microphone" -> "窃听保护记录"
            "image" -> "影像风险记录"
            "communication" -> "通信风险记录"
            "privacy" -> "隐私访问记录"
            else -> "风险记录"
        }

        // 控制按钮
        findViewById<ImageView?>(R.id.backButton)?.apply {
            setOnClickListener {
                finish()
            }
        }

        findViewById<ImageView?>(R.id.infoButton)?.apply {
            setOnClickListener {
                // Purely informational; the negative button label is passed as an empty string.
                val infoMessage = "安全（绿色）：前台主动打开软件调用无论几项权限，或没有第三方应用使用权限。\n低风险（绿色）：后台调用一项权限。\n中风险（橙色）：后台调用两项及以上权限。\n\n上述为对应用调取访问权限行为的风险评级，不代表该应用一定侵犯用户隐私，请结合其他情况谨慎鉴别。\n\n应用启动时，系统可能会检测并记录本应用自身对敏感权限的使用请求（如相机、麦克风、定位等）。这些权限调用可能属于应用的自检行为，不代表应用一定使用该权限并进行信息传输。\n\n部分手机型号在应用启动后快速进入后台时，系统可能将初始化行为标记为“后台访问”，存在误判的可能；请结合实际开启情况与使用场景综合分析。"
                Dialogs.showConfirm(
                    this@RiskRecordsActivity,
                    "风险评级说明",
                    infoMessage,
                    "知道了",
                    ""
                )
            }
        }
    }

    /**
     * 📋 设置RecyclerView，点击记录跳转到对应应用的权限设置
     */
    private fun setupRecyclerView() {
        // A row tap passes only the row's package name on to the settings screen.
        adapter = RiskRecordsAdapter { appUsage ->
            openAppPermissionSettings(appUsage.packageName)
        }
        riskRecordsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@RiskRecordsActivity)
            adapter = this@RiskRecordsActivity.adapter
        }
    }

    /**
     * 加载风险记录
     */
    private fun loadRiskRecords() {
        // 根据记录类型获取对应的数据类型
        val deviceTypes = when (recordType) {
            "microphone" -> listOf(DeviceType.MICROPHONE)
            "image" -> listOf(DeviceType.CAMERA, DeviceType.GALLERY)
            "communication" -> listOf(DeviceType.CONTACTS, DeviceType.CALL_LOG, DeviceType.SMS, DeviceType.LOCATION)
            "privacy" -> listOf(DeviceType.CAMERA, DeviceType.GALLERY, DeviceType.CONTACTS, DeviceType.CALL_LOG, DeviceType.SMS)
            else -> listOf(DeviceType.CAMERA)
        }

        // 从历史记录中获取对应数据（最近200条记录）
        val timelineRecords = historyRepository.getTimelineRecords(deviceTypes, 200)

        // 同包名合并：按 packageName + 时间窗（60秒）将同一应用的多条记录聚合为一行
        val mergedGroups = mutableMapOf<String, MutableList<UsageHistory>>()
        // Groups are keyed "package_timestamp", using the timestamp of the group's first record,
        // so the 60-second window is anchored there and does not slide. Example: one package at
        // 100000, 150000 and 170000 ms gives 150000 a diff of 50000, so it joins. 170000 has a
        // diff of 70000, so it starts "pkg_170000". Grouping therefore depends on the order the
        // repository returns.
        timelineRecords.forEach { r ->
            // 找到第一个包名相同且时间相差不到60秒的现有组
            val existingKey = mergedGroups.keys.firstOrNull { key ->
                val pkg = key.substringBeforeLast("_")
                // Splitting at the last underscore keeps package names that contain underscores
                // intact; keys built below always end in a number, so the 0 fallback is not
                // reached for them.
                val groupTime = key.substringAfterLast("_").toLongOrNull() ?: 0L
                if (pkg == r.packageName) {
                    val diff = kotlin.math.abs(groupTime - r.timestamp)
                    diff < 60_000L
                } else {
                    false
                }
            }
            // A record with the same package and identical timestamp matches with diff 0 and joins
            // the existing group rather than overwriting it.
            if (existingKey != null) {
                mergedGroups[existingKey]?.add(r)
            } else {
                mergedGroups["${r.packageName}_${r.timestamp}"] = mutableListOf(r)
            }
        }

        val appUsageList = mutableListOf<AppUsage>()
        val riskLevelMap = mutableMapOf<String, RiskLevel>() // 🎯 分组键->风险等级
        val backgroundPermissions = mutableMapOf<String, MutableSet<DeviceType>>() // 🎯 分组键->后台调用的权限集合
        val permissionBackgroundStatus = mutableMapOf<String, Map<DeviceType, Boolean>>() // 🎯 分组键->权限->是否后台调用

        mergedGroups.forEach { (key, records) ->
            val pkg = key.substringBeforeLast("_")
            // The key's timestamp becomes the row's lastActiveTime; the later fallbacks apply only
            // if the suffix fails to parse.
            val groupTime = key.substringAfterLast("_").toLongOrNull()
                ?: records.minOfOrNull { it.timestamp }
                ?: System.currentTimeMillis()
            // The display name comes from the first record in the group, falling back to the
            // package name.
            val appName = records.firstOrNull()?.appName ?: pkg
            // Each access flag is true if any record in the group has that device type.
            val perms = records.map { it.deviceType }.toSet()

            appUsageList.add(
                AppUsage(
                    packageName = pkg,
                    appName = appName,
                    // 某个权限在任意一条记录中出现过就标记为true
                    isUsingCamera = perms.contains(DeviceType.CAMERA),
                    isUsingMicrophone = perms.contains(DeviceType.MICROPHONE),
                    isUsingLocation = perms.contains(DeviceType.LOCATION),
                    isUsingGallery = perms.contains(DeviceType.GALLERY),
                    isUsingContacts = perms.contains(DeviceType.CONTACTS),
                    isUsingCallLog = perms.contains(DeviceType.CALL_LOG),
                    isUsingSMS = perms.contains(DeviceType.SMS),
                    lastActiveTime = groupTime
                )
            )

            // A device type lands here if any of its records in the group was in the background,
            // even if others were foreground.
            val backgroundPerms = records.filter { it.isBackground }.map { it.deviceType }

            // 构建每个权限的后台状态Map
            val statusMap = mutableMapOf<DeviceType, Boolean>()
            // Later records overwrite earlier ones for the same device type. Example: MICROPHONE
            // foreground then MICROPHONE background ends as true, while the reverse order ends as
            // false.
            records.forEach { record ->
                statusMap[record.deviceType] = record.isBackground
            }
            permissionBackgroundStatus[key] = statusMap

            // 取组内最高的风险等级：MEDIUM > LOW > 其他
            val maxRiskNum = records.maxOfOrNull { r ->
                when (r.riskLevel) {
                    "MEDIUM" -> 2
                    "LOW" -> 1
                    else -> 0
                }
            } ?: 0

            // The stored strings map as "MEDIUM" to MEDIUM_HIGH_RISK and "LOW" to LOW_RISK.
            // Example: a group holding one "LOW" and one unknown value scores max 1 and becomes
            // LOW_RISK. An empty or all-unknown group is SAFE.
            val mappedLevel = when (maxRiskNum) {
                2 -> RiskLevel.MEDIUM_HIGH_RISK
                1 -> RiskLevel.LOW_RISK
                else -> RiskLevel.SAFE
            }

            // All three side maps are keyed by the group key, not the package name, because one
            // package can produce several rows.
            riskLevelMap[key] = mappedLevel

            // 把该组中后台调用的权限存入 backgroundPermissions
            backgroundPermissions[key] = backgroundPerms.toMutableSet()
        }

        // 按时间排序（最新的在前）
        val sortedList = appUsageList.sortedByDescending { it.lastActiveTime }

        // 更新UI
        adapter.updateData(sortedList)
        // The row list is replaced first, then the side maps keyed by group key.
        adapter.updateRiskMap(riskLevelMap)
        // The mutable sets are copied into read-only sets before being handed to the adapter.
        adapter.updateBackgroundPermissions(backgroundPermissions.mapValues { it.value.toSet() })
        adapter.updatePermissionBackgroundStatus(permissionBackgroundStatus)
    }

    /**
     * 打开应用权限设置页面
     */
    private fun openAppPermissionSettings(packageName: String) {
        // startActivity throws if nothing resolves the details intent; the catch then opens the
        // general app list.
        try {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        } catch (e: Exception) {
            // 无法打开该应用的设置时，打开应用管理列表
            val intent = Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
            startActivity(intent)
        }
    }

    /**
     * 设置定时更新
     */
    private fun setupPeriodicUpdate() {
        // The handler runs on the main looper, so loadRiskRecords and the adapter updates stay on
        // the UI thread. The runnable reposts itself after each load, and only onResume starts it.
        updateHandler = Handler(Looper.getMainLooper())
        updateRunnable = object : Runnable {
            override fun run() {
                loadRiskRecords()
                updateHandler.postDelayed(this, UPDATE_INTERVAL)
            }
        }
    }

    /**
     * Access is checked again on every resume, so losing login or VIP while away closes the
     * screen.
     */
    override fun onResume() {
        super.onResume()

        // 🔐 检查登录状态
        val userToken = LoginActivity.getUserToken(this)
        if (userToken == null) {
            // 未登录：已加载过数据时关闭此Activity；否则onCreate的登录提示仍在，留给它处理
            if (::historyRepository.isInitialized) finish()
            return
        }

        // 检查VIP权限
        val hasVip = VipHelper.hasValidVip(this)
        val hasTrialAccess = VipHelper.hasActiveTrial(this) && recordType == "microphone"

        if (!hasVip && !hasTrialAccess) {
            // 没有权限，关闭此Activity
            finish()
            return
        }

        // 数据组件未初始化时进行初始化
        if (!::historyRepository.isInitialized) {
            // This covers the case where onCreate returned early for login and the user has since
            // signed in.
            initializeDataComponents()
        }

        // 注册广播接收器
        val filter = IntentFilter("com.OBRENEX.YSD.PDB.UPDATE_USAGE")

        // Android 13+ (API 33+) 需要指定 exported 标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A second registration without a matching unregister would throw, so registration is
            // paired one-to-one with onPause.
            registerReceiver(usageUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usageUpdateReceiver, filter)
        }

        // The handler exists only after initializeDataComponents. The direct load runs
        // synchronously now, and the posted runnable loads again on the next loop pass and then
        // every UPDATE_INTERVAL.
        if (::updateHandler.isInitialized) {
            updateHandler.post(updateRunnable)
            loadRiskRecords()
        }
    }

    override fun onPause() {
        super.onPause()
        // When onResume finishes early before registering, onPause still runs, and
        // unregisterReceiver throws for an unregistered receiver; the catch absorbs that.
        try {
            unregisterReceiver(usageUpdateReceiver)
        } catch (e: Exception) {
            // 接收器可能未注册
        }
        if (::updateHandler.isInitialized) {
            // Removing the runnable stops the refresh loop while paused; onResume restarts it.
            updateHandler.removeCallbacks(updateRunnable)
        }
    }
}
