/*
 * Hosts the bottom-tab shell and runs the monitoring lifecycle behind the protection switches.
 * Fragments call startMonitoring and stopMonitoring. These check for a login token, VIP or trial
 * status and the usage-access app-op, record the switch in ProtectionManager, and on the first
 * enabled switch pick a detector and start the hybrid and reliable foreground services. Three
 * receivers registered in onCreate refresh the eavesdrop tab, swap in the accessibility detector
 * when that service connects, and tear everything down when membership expires. A main-thread
 * heartbeat runs from onResume until onPause.
 */
package com.OBRENEX.YSD.PDB

import android.Manifest
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.OBRENEX.YSD.PDB.detector.AccessibilityDetector
import com.OBRENEX.YSD.PDB.detector.StandardDetector
import com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService
import com.OBRENEX.YSD.PDB.service.HybridMonitoringService
import com.OBRENEX.YSD.PDB.ui.Dialogs
import com.OBRENEX.YSD.PDB.util.ProtectionManager

/**
 * 主页面
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any receiver is registered, so the receivers and the public
     * start and stop methods can read it. It is not private, so code outside the class can reach
     * it through the activity.
     */
    lateinit var protectionManager: ProtectionManager
    /**
     * In every path shown, at most one of standardDetector and accessibilityDetector is non-null.
     * stopDetectors clears both before startMonitoringServices sets one, and a11yReceiver nulls
     * this one before creating the other.
     */
    private var standardDetector: StandardDetector? = null
    /**
     * Set when startMonitoring stops for missing usage access, and read back in onActivityResult
     * to resume that start. It is cleared once a start passes the usage check, or when the
     * permission comes back denied.
     */
    private var pendingProtectionType: ProtectionManager.ProtectionType? = null // 待处理的保护类型

    /**
     * Bound in initViews. updateTabSelection expects child 0 of each layout to be an ImageView and
     * child 1 a TextView. Its safe casts skip the styling without error if the layout differs.
     */
    private lateinit var tabQieting: LinearLayout
    private lateinit var tabTongxin: LinearLayout
    private lateinit var tabToukui: LinearLayout
    private lateinit var tabWode: LinearLayout
    private lateinit var tabTupian: LinearLayout

    /**
     * Holds the raw key passed to selectTab, including an unknown key that selectTab showed as the
     * eavesdrop tab.
     */
    private var currentTab = "EAVESDROP"

    // 无障碍服务检测器
    private var accessibilityDetector: AccessibilityDetector? = null

    /**
     * Both codes are matched in onRequestPermissionsResult and onActivityResult, so they must stay
     * distinct.
     */
    private val PERMISSION_REQUEST_CODE = 1001
    private val USAGE_STATS_REQUEST_CODE = 1002
    // 心跳间隔（毫秒）：2分钟
    private val HEARTBEAT_INTERVAL = 2 * 60 * 1000L
    /**
     * Both are non-null only between startHeartbeat and stopHeartbeat; stopHeartbeat uses the
     * runnable reference to cancel the pending post.
     */
    private var heartbeatHandler: android.os.Handler? = null
    private var heartbeatRunnable: Runnable? = null

    // UI更新广播监听器
    private val updateReceiver = object : android.content.BroadcastReceiver() {
        // Refreshes only when the fragment now in fragment_container is the eavesdrop tab; with
        // any other tab shown, the broadcast is ignored.
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            // 更新窃听保护Fragment的UI
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

            if (fragment is com.OBRENEX.YSD.PDB.fragment.EavesdropProtectionFragment) {
                fragment.updateUI()
            }
        }
    }

    // 无障碍连接广播接收器：收到后立即切换到无障碍精准模式
    private val a11yReceiver = object : android.content.BroadcastReceiver() {
        // Runs on the main thread, as a receiver registered with registerReceiver, so it can touch
        // the detector fields without racing startMonitoringServices.
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            // Detection is swapped only while a protection is on; with none, nothing starts.
            if (intent?.action == "com.OBRENEX.YSD.PDB.A11Y_CONNECTED" && protectionManager.isAnyProtectionEnabled()) {
                // Any exception from stopping or starting is swallowed, leaving the detector
                // fields as they were when it was thrown.
                try {
                    // 停止现有标准检测器
                    standardDetector?.stop()
                    standardDetector = null
                    // 若已有无障碍检测器，先停再起；否则创建并启动
                    accessibilityDetector?.stop()
                    // A fresh detector is built on every connect broadcast after the previous one
                    // is stopped, so repeated connects replace the detector rather than adding
                    // another.
                    accessibilityDetector = AccessibilityDetector(this@MainActivity)
                    accessibilityDetector?.start()
                } catch (e: Exception) {}
            }
        }
    }

    // VIP过期广播接收器
    private val vipExpiredReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            // The filter already limits this receiver to the VIP_EXPIRED action; the check also
            // guards against a null intent.
            if (intent?.action == "com.OBRENEX.YSD.PDB.VIP_EXPIRED") {
                android.util.Log.w("MainActivity", "收到VIP/试用期过期广播，停止所有监控")
                // 停止所有监控功能
                android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                    stopAllMonitoringDueToVipExpired()
                }, 500)
            }
        }
    }

    /**
     * Order matters here: protectionManager must exist before disableAllProtections, and the views
     * must be bound before selectTab touches the tab fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_navigation)

        setupStatusBar()

        protectionManager = ProtectionManager(this)

        // 禁用所有保护开关，要求用户手动启动
        try {
            // This runs on every onCreate, including recreation with saved state, so every switch
            // starts off and the services are stopped. Exceptions are swallowed so startup
            // continues.
            protectionManager.disableAllProtections()
            stopMonitoringServices() // 停止所有监控服务
        } catch (e: Exception) {}

        // 每次进入主页都重置辅助功能推荐弹窗
        run {
            // Clearing this flag lets maybePromptAccessibility show its recommendation once more
            // for each activity creation. The keep-alive flag is left alone, so that tip stays
            // one-time across launches.
            val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
            prefs.edit().putBoolean("a11y_prompt_shown", false).apply()
        }

        initViews()
        setupBottomNavigation()

        // 检查Intent中是否有重定向tab参数
        if (savedInstanceState == null) {
            // Only on first creation: with saved state, the fragment manager restores the shown
            // fragment itself. A missing extra falls back to the eavesdrop tab.
            val redirectTab = intent.getStringExtra("redirect_tab")
            selectTab(redirectTab ?: "EAVESDROP")
        }

        // 检查VIP状态（打开页面时弹窗提醒）
        checkVipStatus()

        // 注册UI更新广播（适配Android 13+）
        val filter = android.content.IntentFilter("com.OBRENEX.YSD.PDB.UPDATE_USAGE")
        // On Android 13+ these receivers are registered as not exported, so only broadcasts from
        // this app's own UID reach them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(updateReceiver, filter)
        }

        // 注册无障碍连接广播（适配Android 13+）
        val a11yFilter = android.content.IntentFilter("com.OBRENEX.YSD.PDB.A11Y_CONNECTED")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(a11yReceiver, a11yFilter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(a11yReceiver, a11yFilter)
        }

        // 注册VIP过期广播（适配Android 13+）
        val vipExpiredFilter = android.content.IntentFilter("com.OBRENEX.YSD.PDB.VIP_EXPIRED")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(vipExpiredReceiver, vipExpiredFilter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(vipExpiredReceiver, vipExpiredFilter)
        }

        // 启动后台心跳
        sendHeartbeat()
        // startHeartbeat cancels any existing loop first, so the second call from onResume right
        // after onCreate still leaves one loop. Launch does send two immediate beats, one here and
        // one from onResume.
        startHeartbeat()
    }

    override fun onResume() {
        super.onResume()
        // 静默检查VIP状态（不弹窗）
        checkVipStatusQuiet()
        // An immediate beat on each return to the foreground, then one every HEARTBEAT_INTERVAL (2
        // × 60 × 1000 = 120000 ms) until onPause.
        sendHeartbeat()
        startHeartbeat()
    }

    override fun onPause() {
        super.onPause()
        // Stopping here means no heartbeat posts while the activity is in the background.
        stopHeartbeat()
    }

    /**
     * 检查VIP状态，在快要过期时提示
     */
    private fun checkVipStatus() {
        com.OBRENEX.YSD.PDB.utils.VipHelper.showVipExpiringReminderIfNeeded(this, 3)
    }

    /**
     * 静默检查VIP状态（每次返回前台时调用，不弹窗）
     */
    private fun checkVipStatusQuiet() {
        // Without a stored token there is nothing to query, so no request is made.
        val token = com.OBRENEX.YSD.PDB.LoginActivity.getUserToken(this) ?: return

        // runOnUiThread puts the result handling on the main thread, whatever thread ApiService
        // uses for the callback.
        com.OBRENEX.YSD.PDB.network.ApiService.getUserProfile(token) { user, error ->
            runOnUiThread {
                if (user != null) {
                    // 更新本地缓存
                    updateLocalVipStatus(user.is_vip, user.vip_expire_date, user.trial_active, user.trial_expire_date)

                    // 检查试用和VIP状态
                    val hasValidVip = com.OBRENEX.YSD.PDB.utils.VipHelper.hasValidVip(this)
                    // Both checks are read after updateLocalVipStatus has written the fresh
                    // profile values through LoginActivity.
                    val hasActiveTrial = com.OBRENEX.YSD.PDB.utils.VipHelper.hasActiveTrial(this)

                    // 如果VIP和试用都过期了，停止所有监控
                    if (!hasValidVip && !hasActiveTrial) {
                        // 只在有活跃监控时才处理
                        if (HybridMonitoringService.isMonitoring) {
                            // Gated on HybridMonitoringService.isMonitoring, which this activity
                            // sets true on start and false on stop. An expired user with nothing
                            // running sees no dialog.
                            stopAllMonitoringDueToVipExpired()
                        }
                    }
                } else {
                    // 获取失败，只记录日志
                    android.util.Log.w("MainActivity", "获取VIP状态失败: $error")
                }
            }
        }
    }

    /**
     * VIP用户自动启用保护
     */
    private fun autoEnableProtectionsIfVip() {
        // 只有VIP用户才能自动启用保护
        if (!com.OBRENEX.YSD.PDB.utils.VipHelper.hasValidVip(this)) {
            // Non-VIP users, trial users included, leave every switch as it is.
            return  // 非VIP用户直接返回，不启用任何保护
        }

        // The fold turns true if any listed type was off and is now enabled. With EAVESDROP on and
        // IMAGE and COMMUNICATION off, IMAGE flips acc to true and COMMUNICATION keeps it true.
        // PEEPING is never auto-enabled.
        val changed = listOf(
            com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType.EAVESDROP,
            com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType.IMAGE,
            com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType.COMMUNICATION
        ).fold(false) { acc, type ->
            if (!protectionManager.isProtectionEnabled(type)) {
                protectionManager.enableProtection(type)
                true
            } else acc
        }

        // 确保监控服务运行
        if (changed || !ProtectionManager(this).isAnyProtectionEnabled()) {
            startMonitoringServices()
        }
    }

    /**
     * 更新本地VIP状态
     */
    private fun updateLocalVipStatus(isVip: Boolean, expireDate: String?, trialActive: Boolean = false, trialExpireDate: String? = null) {
        // Writes the membership fields through LoginActivity; the trial arguments default to false
        // and null when a caller passes only the VIP pair.
        com.OBRENEX.YSD.PDB.LoginActivity.updateMembershipInfo(this, isVip, expireDate, trialActive, trialExpireDate)
        android.util.Log.d("MainActivity", "VIP状态已更新: isVip=$isVip, expireDate=$expireDate")
    }

    /**
     * VIP/试用期过期时停止所有监控
     */
    private fun stopAllMonitoringDueToVipExpired() {
        // Runs from the VIP_EXPIRED receiver (delayed on the main looper) and from
        // checkVipStatusQuiet (on the UI thread). It disables every switch, stops the services,
        // refreshes the UI and shows a non-cancelable upgrade dialog.
        android.util.Log.w("MainActivity", "⚠️ VIP/试用期已过期，停止所有监控功能")

        // 停止所有保护
        val enabledTypes = protectionManager.getEnabledProtectionTypes().toList()
        // enabledTypes is a list copy made by toList, so disabling types inside the loop does not
        // alter the collection being iterated.
        enabledTypes.forEach { type ->
            protectionManager.disableProtection(type)
        }

        // 停止监控服务
        stopMonitoringServices()
        // The services that send this refresh have just stopped, so send it once here: the open
        // tab shows the switch-off, and the 偷窥 tab closes its camera.
        sendBroadcast(Intent("com.OBRENEX.YSD.PDB.UPDATE_USAGE").setPackage(packageName))

        val hasValidVip = com.OBRENEX.YSD.PDB.utils.VipHelper.hasValidVip(this)
        val hasActiveTrial = com.OBRENEX.YSD.PDB.utils.VipHelper.hasActiveTrial(this)
        // The trial wording is chosen only when VipHelper reports no active trial while
        // LoginActivity.isTrialActive still returns true. Every other case gets the VIP-expired
        // wording.
        val hasTrialCount = com.OBRENEX.YSD.PDB.LoginActivity.isTrialActive(this)

        // 判断是免费试用到期还是VIP过期
        val isTrialExpired = !hasActiveTrial && hasTrialCount

        // 在UI线程显示对话框
        runOnUiThread {
            val title = if (isTrialExpired) "免费体验时长已结束" else "VIP已过期"
            val message = if (isTrialExpired) {
                "您的免费体验时长已结束，所有监测功能已自动停止。\n\n立即开通VIP，继续享受隐私保护服务！"
            } else {
                "您的VIP会员已过期，所有监测功能已自动停止。\n\n立即续费，继续享受隐私保护服务！"
            }

            // setCancelable(false) makes the user pick a button. The positive button opens
            // VipActivity, and the negative one only closes the dialog.
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("立即开通") { _, _ ->
                    startActivity(Intent(this, com.OBRENEX.YSD.PDB.VipActivity::class.java))
                }
                .setNegativeButton("稍后再说", null)
                .setCancelable(false)
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // updateReceiver is unregistered without a guard, but the other two are wrapped, so an
        // exception from either cannot escape onDestroy.
        unregisterReceiver(updateReceiver)
        try { unregisterReceiver(a11yReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(vipExpiredReceiver) } catch (_: Exception) {}
    }

    private fun setupStatusBar() {
        // Applies the brand dark color to the status bar each time the activity is created.
        window.statusBarColor = ContextCompat.getColor(this, R.color.tech_primary_dark)
    }

    private fun initViews() {
        // Every tab field is lateinit and must be bound here before setupBottomNavigation or
        // selectTab reads it.
        tabQieting = findViewById(R.id.tab_qieting)
        tabTupian = findViewById(R.id.tab_tupian)
        tabTongxin = findViewById(R.id.tab_tongxin)
        tabToukui = findViewById(R.id.tab_toukui)
        tabWode = findViewById(R.id.tab_wode)
    }

    private fun setupBottomNavigation() {
        // The click keys must match the branches in selectTab; a mismatched key falls through to
        // the eavesdrop default.
        tabQieting.setOnClickListener { selectTab("EAVESDROP") }
        tabTupian.setOnClickListener { selectTab("IMAGE") }
        tabTongxin.setOnClickListener { selectTab("COMMUNICATION") }
        tabToukui.setOnClickListener { selectTab("PEEPING") }
        tabWode.setOnClickListener { selectTab("WODE") }
    }

    /**
     * 更新底部Tab选中状态（彩色高亮，其他灰色）
     */
    private fun updateTabSelection(selectedTab: LinearLayout) {
        // 窃听保护tab
        if (selectedTab == tabQieting) {
            (tabQieting.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_maike_lanse)
            (tabQieting.getChildAt(0) as? ImageView)?.alpha = 1.0f
            (tabQieting.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.tech_accent))
        } else {
            (tabQieting.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_maike_baise)
            (tabQieting.getChildAt(0) as? ImageView)?.alpha = 0.4f
            (tabQieting.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.navigation_unselected))
        }

        // 图片保护tab
        if (selectedTab == tabTupian) {
            (tabTupian.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_xiangce_lanse)
            (tabTupian.getChildAt(0) as? ImageView)?.alpha = 1.0f
            (tabTupian.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.tech_accent))
        } else {
            (tabTupian.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_xiangce_baise)
            (tabTupian.getChildAt(0) as? ImageView)?.alpha = 0.4f
            (tabTupian.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.navigation_unselected))
        }

        // 通信保护tab
        if (selectedTab == tabTongxin) {
            (tabTongxin.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_tongxin_lanse)
            (tabTongxin.getChildAt(0) as? ImageView)?.alpha = 1.0f
            (tabTongxin.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.tech_accent))
        } else {
            (tabTongxin.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_tongxin_baise)
            (tabTongxin.getChildAt(0) as? ImageView)?.alpha = 0.4f
            (tabTongxin.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.navigation_unselected))
        }

        // 偷窥保护tab
        if (selectedTab == tabToukui) {
            (tabToukui.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_toukui_lanse)
            (tabToukui.getChildAt(0) as? ImageView)?.alpha = 1.0f
            (tabToukui.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.tech_accent))
        } else {
            (tabToukui.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_toukui_baise)
            (tabToukui.getChildAt(0) as? ImageView)?.alpha = 0.4f
            (tabToukui.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.navigation_unselected))
        }

        // 我的tab
        if (selectedTab == tabWode) {
            (tabWode.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_wode_lanse)
            (tabWode.getChildAt(0) as? ImageView)?.alpha = 1.0f
            (tabWode.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.tech_accent))
        } else {
            (tabWode.getChildAt(0) as? ImageView)?.setImageResource(R.mipmap.ic_wode_baise)
            (tabWode.getChildAt(0) as? ImageView)?.alpha = 0.4f
            (tabWode.getChildAt(1) as? TextView)?.setTextColor(getColor(R.color.navigation_unselected))
        }
    }

    private fun showFragment(fragment: Fragment) {
        // replace drops whatever fragment was shown, so each tab switch builds a new fragment
        // instance and the previous tab's fragment state is discarded. commit is asynchronous, so
        // the fragment attaches on a later main-loop pass.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    private fun selectTab(tab: String) {
        // Each branch swaps the fragment and re-styles all five tabs; any unrecognised key shows
        // the eavesdrop tab.
        when (tab) {
            "EAVESDROP" -> {
                showFragment(com.OBRENEX.YSD.PDB.fragment.EavesdropProtectionFragment())
                updateTabSelection(tabQieting)
            }
            "PEEPING" -> {
                showFragment(com.OBRENEX.YSD.PDB.fragment.ToukuiProtectionFragment())
                updateTabSelection(tabToukui)
            }
            "IMAGE" -> {
                showFragment(com.OBRENEX.YSD.PDB.fragment.TupianProtectionFragment())
                updateTabSelection(tabTupian)
            }
            "COMMUNICATION" -> {
                showFragment(com.OBRENEX.YSD.PDB.fragment.TongxinProtectionFragment())
                updateTabSelection(tabTongxin)
            }
            "WODE" -> {
                showFragment(com.OBRENEX.YSD.PDB.fragment.WodeFragment())
                updateTabSelection(tabWode)
            }
            else -> {
                showFragment(com.OBRENEX.YSD.PDB.fragment.EavesdropProtectionFragment())
                updateTabSelection(tabQieting)
            }
        }
        // Stored after the swap, even for an unknown key that was shown as the eavesdrop tab.
        currentTab = tab
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent instead of the one that created
        // the activity.
        if (intent == null) return
        setIntent(intent)
        val redirectTab = intent.getStringExtra("redirect_tab")
        // A null or empty extra leaves the current tab as it is. The extra is removed after use,
        // so reading the intent again does not redirect a second time.
        if (!redirectTab.isNullOrEmpty()) {
            selectTab(redirectTab)
            intent.removeExtra("redirect_tab")
        }
    }

    /**
     * 检查所有必要权限
     */
    private fun checkAllPermissions(): Boolean {
        // 只检查使用情况访问权限（UsageStats）
        return checkUsageStatsPermission()
    }
    
    /**
     * 检查是否缺少任何权限，用于按需请求
     */
    private fun hasMissingPermissions(): Boolean {
        // The list is the same as the one in requestAllPermissions, and the two must be edited
        // together. POST_NOTIFICATIONS is added only on Android 13+, where it is a runtime
        // permission.
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // Below API 33, POST_NOTIFICATIONS does not exist as a runtime permission, so checking it
        // there would always report it missing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // 检查是否有任何权限未授予
        val hasMissingRuntimePermissions = permissions.any { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        
        // 同时检查UsageStats权限
        val hasMissingUsageStats = !checkUsageStatsPermission()
        
        // True if any runtime permission is missing or usage access is off. startMonitoring only
        // logs this result.
        return hasMissingRuntimePermissions || hasMissingUsageStats
    }

    /**
     * 请求所有权限
     */
    private fun requestAllPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // 过滤掉已经授予的权限，避免重复弹窗
        val notGranted = permissions.filter { perm ->
            ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
        }
        // Nothing to request when every permission is granted, so no system dialog is shown.
        if (notGranted.isEmpty()) return

        showPermissionRationaleAndRequest(notGranted)
    }

    /**
     * 展示权限说明并请求
     */
    private fun showPermissionRationaleAndRequest(permissionsToRequest: List<String>) {
        val rationaleItems = mutableListOf<String>()
        // Both location permissions map to the same text, so it appears twice when both are
        // missing.
        for (p in permissionsToRequest) {
            when (p) {
                Manifest.permission.CAMERA -> rationaleItems.add("相机：用于‘偷窥保护’功能，仅在您主动开始检测时启用，不会后台拍照/录像")
                Manifest.permission.RECORD_AUDIO -> rationaleItems.add("麦克风：用于‘窃听保护’检测是否有可疑录音，仅在检测时使用")
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION -> rationaleItems.add("定位：用于风险识别与统计展示，不会持续追踪您的位置")
                Manifest.permission.READ_CONTACTS -> rationaleItems.add("通讯录读取：用于通信权限风险识别，不会上传联系人内容")
                Manifest.permission.READ_CALL_LOG -> rationaleItems.add("通话记录读取：用于通话相关权限风险识别，不会上传通话内容")
                Manifest.permission.READ_SMS -> rationaleItems.add("短信读取：用于短信权限风险识别，不会读取/上传短信内容")
                Manifest.permission.READ_EXTERNAL_STORAGE -> rationaleItems.add("存储读取：用于选择并上传您主动选中的图片")
                Manifest.permission.POST_NOTIFICATIONS -> {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        rationaleItems.add("通知权限：用于显示保护状态与风险提醒，不会打扰您")
                    }
                }
            }
        }
        if (rationaleItems.isNotEmpty()) {
            // 说明文字不额外弹窗，直接请求权限
            val message = "为了提供以下隐私保护功能，需要临时获取对应权限：\n\n• " + rationaleItems.joinToString("\n• ")
        }
        // The request covers every permission passed in, whether or not it produced a rationale
        // line; the result comes back to onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, permissionsToRequest.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    private fun checkPermissions() {
        // Forwards to requestAllPermissions, which requests only what is still ungranted.
        requestAllPermissions()
    }

    /**
     * 检查使用情况访问权限
     */
    fun checkUsageStatsPermission(): Boolean {
        // Usage access is an app-op, not a runtime permission, so checkSelfPermission cannot see
        // it. On Android 10+, unsafeCheckOpNoThrow replaces the checkOpNoThrow call that was
        // deprecated there.
        val appOpsManager = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用新的检查方法
            appOpsManager.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
        } else {
            // Android 9- 使用旧方法
            @Suppress("DEPRECATION")
            appOpsManager.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName
            )
        }

        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all return false.
        val hasPermission = mode == AppOpsManager.MODE_ALLOWED
        android.util.Log.d("MainActivity", "📊 UsageStats权限状态: ${if (hasPermission) "已授予" else "未授予"} (mode=$mode)")
        return hasPermission
    }

    /**
     * 显示使用情况访问权限弹窗
     */
    private fun showUsageStatsPermissionDialog() {
        // Cancelling only closes the dialog; pendingProtectionType stays set until the next
        // startMonitoring or usage-access result.
        Dialogs.showConfirm(
            activity = this,
            title = "需要使用情况访问权限",
            message = "为了监控应用使用设备的情况，需要您授予使用情况访问权限。",
            positive = "去设置",
            negative = "取消",
            onPositive = { requestUsageStatsPermission() }
        )
    }

    /**
     * 请求使用情况访问权限
     */
    fun requestUsageStatsPermission() {
        // The package URI asks the settings screen to open on this app where supported. The result
        // comes back to onActivityResult under USAGE_STATS_REQUEST_CODE, which resumes the pending
        // start.
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        startActivityForResult(intent, USAGE_STATS_REQUEST_CODE)
    }

    /**
     * 统一的监控启动方法（自动检测模式，带登录/VIP拦截）
     */
    fun startMonitoring(protectionType: ProtectionManager.ProtectionType) {
        // 1) 登录拦截
        if (com.OBRENEX.YSD.PDB.LoginActivity.getUserToken(this) == null) {
            // This when is exhaustive over the four ProtectionType values, so a new type will not
            // compile until it gets a tab key here.
            val redirectTab = when (protectionType) {
                ProtectionManager.ProtectionType.EAVESDROP -> "EAVESDROP"
                ProtectionManager.ProtectionType.IMAGE -> "IMAGE"
                ProtectionManager.ProtectionType.COMMUNICATION -> "COMMUNICATION"
                ProtectionManager.ProtectionType.PEEPING -> "PEEPING"
            }
            showLoginPrompt(redirectTab)
            return
        }

        // 2) 检查VIP状态（已登录用户需要VIP才能使用保护功能）
        val hasValidVip = com.OBRENEX.YSD.PDB.utils.VipHelper.hasValidVip(this)
        // Both values are read from the locally cached membership at call time; no network call is
        // made here.
        val hasActiveTrial = com.OBRENEX.YSD.PDB.utils.VipHelper.hasActiveTrial(this)

        // 试用用户可以使用窃听保护(EAVESDROP)和图片保护(IMAGE)功能
        val canUseWithTrial = hasActiveTrial && (
            protectionType == com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType.EAVESDROP ||
            protectionType == com.OBRENEX.YSD.PDB.util.ProtectionManager.ProtectionType.IMAGE
        )

        android.util.Log.d("MainActivity", "🔐 会员状态检查: vip=$hasValidVip, trial=$hasActiveTrial, allowTrial=$canUseWithTrial, type=$protectionType")

        // Passes with a valid VIP for any type, or with an active trial for the two trial types.
        if (!hasValidVip && !canUseWithTrial) {
            android.util.Log.d("MainActivity", "⚠️ VIP无效，跳转到VIP页面，终止保护启动")
            // VIP无效时直接跳转到VIP页面
            startActivity(android.content.Intent(this, com.OBRENEX.YSD.PDB.VipActivity::class.java))
            return
        }

        android.util.Log.d("MainActivity", "✅ 权限有效，继续启动保护...")

        // 3) 检查Usage Stats权限（必需）
        if (!checkUsageStatsPermission()) {
            android.util.Log.d("MainActivity", "⚠️ Usage Stats 权限未授予，请求权限")
            // The type is kept so onActivityResult can retry this same start once usage access is
            // granted.
            pendingProtectionType = protectionType
            showUsageStatsPermissionDialog()
            return
        }

        // 其余可选权限在具体功能入口按需申请
        if (hasMissingPermissions()) {
            // Missing optional permissions do not block the start; this branch only logs.
            android.util.Log.d("MainActivity", "ℹ️ 检测到存在未授予的可选权限，将在具体功能入口按需申请")
        }

        // Reaching here means usage access is granted, so any earlier pending start is dropped.
        pendingProtectionType = null

        val a11yEnabledInSettings = isAccessibilityServiceEnabled()
        // 尝试探测服务是否实际在运行，避免设置状态异常导致误判为未开启
        val serviceRunning = try { AccessibilityMonitorService.isServiceRunning() } catch (_: Exception) { false }

        android.util.Log.d("MainActivity", "📊 无障碍状态检查:")
        android.util.Log.d("MainActivity", "   - 系统设置中已开启: $a11yEnabledInSettings")
        android.util.Log.d("MainActivity", "   - 服务实际运行中: $serviceRunning")

        // 如果系统设置中没开启且服务未运行，提示推荐
        if (!a11yEnabledInSettings && !serviceRunning) {
            // maybePromptAccessibility re-reads the settings itself and shows the dialog at most
            // once per activity creation.
            maybePromptAccessibility()
        }

        // 启用保护
        protectionManager.enableProtection(protectionType)

        // 只有第一个保护启用时，才启动监控服务
        val enabledTypes = protectionManager.getEnabledProtectionTypes()
        // The count is taken after enabling. Turning on EAVESDROP with nothing else on gives 1 and
        // starts the services. Turning on IMAGE while EAVESDROP is on gives 2 and leaves them
        // running. Re-enabling the only enabled type also gives 1, which restarts them.
        val enabledCount = enabledTypes.size
        android.util.Log.d("MainActivity", "📊 当前已启用的保护类型数量: $enabledCount")
        android.util.Log.d("MainActivity", "📊 已启用: ${enabledTypes.joinToString(", ")}")

        if (enabledCount == 1) {
            // 第一个保护开关被打开，启动监控服务
            android.util.Log.d("MainActivity", "🎯 第一个保护启用，启动监控服务...")
            // startMonitoringServices stops any existing detector before creating one, so a
            // restart here does not leave two detectors running.
            startMonitoringServices()
        } else {
            // 已经有监控在运行，后续保护开关只需要更新配置，不重启服务
            android.util.Log.d("MainActivity", "⚠️ 已有${enabledCount}个保护启用，监控服务应该已在运行")
            android.util.Log.d("MainActivity", "⚠️ HybridMonitoring运行状态: ${HybridMonitoringService.isMonitoring}")
        }
    }

    /**
     * The tab key is passed to LoginActivity as the redirect_tab extra; cancelling only closes the
     * dialog.
     */
    fun showLoginPrompt(redirectTab: String) {
        Dialogs.showConfirm(
            activity = this,
            title = "需要登录",
            message = "登录后可开启保护与享受会员权益。是否前往登录？",
            positive = "去登录",
            negative = "取消",
            neutral = null,
            onPositive = {
                val intent = Intent(this, com.OBRENEX.YSD.PDB.LoginActivity::class.java)
                intent.putExtra("redirect_tab", redirectTab)
                startActivity(intent)
            }
        )
    }

    /**
     * 停止特定保护（智能停止监控服务）
     */
    fun stopMonitoring(protectionType: ProtectionManager.ProtectionType) {
        // 禁用保护
        protectionManager.disableProtection(protectionType)

        // 检查是否还有其他保护启用
        if (!protectionManager.isAnyProtectionEnabled()) {
            // 没有保护启用，关闭监控服务
            stopMonitoringServices()
        }
    }

    /**
     * 启动监控服务（根据模式选择）
     */
    private fun startMonitoringServices() {
        // Logged at error level, so these lines show under an error-level log filter.
        android.util.Log.e("MainActivity", "════════════════════════════════════════")
        android.util.Log.e("MainActivity", "🚀 [START] startMonitoringServices() 被调用")
        android.util.Log.e("MainActivity", "════════════════════════════════════════")
        
        // 获取运行状态
        val a11yRunning = try { AccessibilityMonitorService.isServiceRunning() } catch (_: Exception) { false }

        android.util.Log.e("MainActivity", "📍 无障碍运行状态: $a11yRunning")

        // The detector is chosen once, at start. If the accessibility service connects later,
        // a11yReceiver swaps the standard detector for the accessibility one. A detector left from
        // an earlier start is stopped first, so only one runs.
        stopDetectors()
        // The choice uses the running state of the service, not the settings value that
        // isAccessibilityServiceEnabled reads.
        if (a11yRunning) {
            // 无障碍服务运行：使用无障碍检测器
            android.util.Log.e("MainActivity", "✅ 检测模式: 无障碍服务 (精度最高)")
            android.util.Log.e("MainActivity", "📍 准备创建 AccessibilityDetector...")
            accessibilityDetector = AccessibilityDetector(this)
            android.util.Log.e("MainActivity", "📍 准备启动 AccessibilityDetector...")
            accessibilityDetector?.start()
            android.util.Log.e("MainActivity", "✅ AccessibilityDetector 已启动")
        } else {
            // 无障碍服务未运行：使用标准检测器（UsageStats + AppOps）
            android.util.Log.e("MainActivity", "✅ 检测模式: 标准模式 (UsageStats + AppOps)")
            android.util.Log.e("MainActivity", "📍 准备创建 StandardDetector...")
            standardDetector = StandardDetector(this)
            android.util.Log.e("MainActivity", "📍 准备启动 StandardDetector...")
            standardDetector?.start()
            android.util.Log.e("MainActivity", "✅ StandardDetector 已启动")
        }

        // If starting the hybrid service throws, its isMonitoring flag is not set, but the
        // reliable service is still attempted.
        try {
            // 启动混合监控服务（AppOps事件 + 轮询备用）
            android.util.Log.d("MainActivity", "📍 准备启动 HybridMonitoringService...")
            val svc = Intent(this, HybridMonitoringService::class.java)
            svc.action = "com.OBRENEX.YSD.PDB.START_HYBRID_MONITORING"
            // isMonitoring is set as soon as this call returns, before the service has run its own
            // start handling.
            val result = startForegroundService(svc)
            android.util.Log.d("MainActivity", "📍 startService返回: $result")
            HybridMonitoringService.isMonitoring = true
            android.util.Log.d("MainActivity", "✅ HybridMonitoringService已启动")
            android.util.Log.d("MainActivity", "🎯 使用AppOps监听器 + 轮询备用方案")
            android.util.Log.d("MainActivity", "📡 实时捕获权限使用事件")
            android.util.Log.d("MainActivity", "════════════════════════════════════════")
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "❌ 启动HybridMonitoringService失败: ${e.message}", e)
        }

        // 启动可靠监控服务（前台服务）
        try {
            // Failures here are swallowed without logging, and the flag below is then left unset.
            val reliableIntent = Intent(this, com.OBRENEX.YSD.PDB.service.ReliableMonitoringService::class.java)
            reliableIntent.action = "com.OBRENEX.YSD.PDB.START_RELIABLE_MONITORING"
            startForegroundService(reliableIntent)
            com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.isMonitoring = true
            android.util.Log.d("MainActivity", "✅ ReliableMonitoringService已启动（前台，复用通知）")
        } catch (_: Exception) {}

        // 引导用户加入后台白名单（仅提示一次）
        maybePromptKeepAlive()
    }

    /**
     * 停止监控服务
     */
    private fun stopDetectors() {
        // 停止标准检测器
        standardDetector?.stop()
        // Nulling the fields after stop lets later ?.stop() calls become no-ops instead of
        // stopping an old detector again.
        standardDetector = null

        // 停止无障碍检测器
        accessibilityDetector?.stop()
        accessibilityDetector = null
    }

    /**
     * Called from onCreate, stopMonitoring, and the membership-expiry teardown. The stop requests
     * are sent as actions through startService, and both isMonitoring flags are cleared right away
     * without waiting for the services to act.
     */
    private fun stopMonitoringServices() {
        android.util.Log.d("MainActivity", "🛑 停止监控服务...")

        stopDetectors()

        // 停止混合监控服务
        val svc = Intent(this, com.OBRENEX.YSD.PDB.service.HybridMonitoringService::class.java)
        svc.action = "com.OBRENEX.YSD.PDB.STOP_HYBRID_MONITORING"
        // The stop is sent as an action on a start request, so the service itself handles shutting
        // down.
        startService(svc)
        com.OBRENEX.YSD.PDB.service.HybridMonitoringService.isMonitoring = false

        // 停止可靠监控服务
        val reliable = Intent(this, com.OBRENEX.YSD.PDB.service.ReliableMonitoringService::class.java)
        reliable.action = com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.ACTION_STOP_MONITORING
        startService(reliable)
        com.OBRENEX.YSD.PDB.service.ReliableMonitoringService.isMonitoring = false
        
        android.util.Log.d("MainActivity", "✅ 监控服务已停止")
    }

    /**
     * 检查无障碍服务是否启用
     */
    fun isAccessibilityServiceEnabled(): Boolean {
        // ENABLED_ACCESSIBILITY_SERVICES holds colon-separated flattened component names, such as
        // "pkg/.A:pkg/.B". The match is case-insensitive against this app's service. A null
        // setting or any exception gives false.
        return try {
            val expectedComponentName = ComponentName(this, AccessibilityMonitorService::class.java)
            val enabledServicesSetting = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (enabledServicesSetting != null) {
                enabledServicesSetting.split(":").any {
                    it.equals(expectedComponentName.flattenToString(), ignoreCase = true)
                }
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 推荐开启无障碍服务（可选功能，不强制）
     * - 不是必需功能，而是增强功能
     * - 只提供友好的推荐，不影响正常使用
     */
    private fun showAccessibilityRecommendDialog() {
        // 检查是否已经选择"不再提示"
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // When a11y_recommend_dont_show is set, the dialog is skipped, but the caller still
        // records the prompt as shown.
        val dontShow = prefs.getBoolean("a11y_recommend_dont_show", false)

        if (dontShow) {
            return  // 用户已选择不再提示，直接返回
        }

        com.OBRENEX.YSD.PDB.ui.Dialogs.showConfirm(
            activity = this,
            title = "建议开启无障碍服务",
            message = "开启无障碍服务可以获得更精确的实时检测。\n\n不开启也能正常使用，但会降低检测精度。\n\n是否前往开启？",
            positive = "去开启",
            negative = "稍后",
            onPositive = {
                // 用户选择开启，跳转到设置页面
                try {
                    // Failure to open accessibility settings is swallowed, so the dialog just
                    // closes.
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    startActivity(intent)
                } catch (_: Exception) {}
            }
        )
    }

    /**
     * 只提示一次（可标记已提示）
     */
    private fun maybePromptAccessibility() {
        // a11y_prompt_shown is reset in every onCreate, so "once" here means once per activity
        // creation.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val alreadyPrompted = prefs.getBoolean("a11y_prompt_shown", false)
        val enabled = isAccessibilityServiceEnabled()
        if (!alreadyPrompted && !enabled) {
            showAccessibilityRecommendDialog()
            // The flag is written even if showAccessibilityRecommendDialog returned early, so no
            // second attempt is made in this activity instance.
            prefs.edit().putBoolean("a11y_prompt_shown", true).apply()
        }
    }

    /**
     * 只提示一次（可标记已提示）
     */
    private fun maybePromptKeepAlive() {
        // This flag is never reset in the shown code, so the tip is shown on the first service
        // start only, across launches.
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val shown = prefs.getBoolean("keepalive_prompt_shown", false)
        if (shown) return
        showKeepAliveTipDialog()
        prefs.edit().putBoolean("keepalive_prompt_shown", true).apply()
    }

    /**
     * 提示用户将本应用加入系统后台白名单（不同品牌入口不同，无法强制设置）
     */
    private fun showKeepAliveTipDialog() {
        Dialogs.showConfirm(
            activity = this,
            title = "建议锁定后台",
            message = "为保证长时间稳定监控，请将本应用加入系统的后台保护：\n\n• 最近任务界面：下拉/上滑将应用锁定\n• 电池优化：忽略对本应用的电池优化\n• 自启动/后台运行：加入白名单\n\n不同品牌入口略有差异，可在设置中搜索‘电池优化’或‘后台管理’。",
            positive = "去设置",
            negative = "知道了",
            onPositive = {
                try {
                    // If the battery-optimization screen cannot be opened, the app details page
                    // for this package is tried; if that also fails, nothing happens.
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    startActivity(intent)
                } catch (_: Exception) {
                    // 兜底：打开应用详情页
                    try {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.data = android.net.Uri.parse("package:$packageName")
                        startActivity(intent)
                    } catch (_: Exception) {}
                }
            }
        )
    }

    /**
     * Only USAGE_STATS_REQUEST_CODE is handled; the result code is ignored and the app-op is read
     * again instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            USAGE_STATS_REQUEST_CODE -> {
                // 检查权限是否已授予
                if (checkUsageStatsPermission() && pendingProtectionType != null) {
                    android.util.Log.d("MainActivity", "✅ Usage Stats权限已授予，继续启动保护")
                    // 权限已授予，继续启动保护
                    val type = pendingProtectionType!!
                    pendingProtectionType = null

                    // 延迟一下确保权限已生效
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        // startMonitoring runs all its checks again, login and VIP included, so a
                        // session change in the meantime still blocks the start.
                        startMonitoring(type)
                    }, 100)
                } else if (!checkUsageStatsPermission()) {
                    android.util.Log.d("MainActivity", "⚠️ Usage Stats权限未授予，无法启动保护")
                    // 清除待处理状态
                    pendingProtectionType = null
                    // 不弹窗，只记录日志
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results are not inspected; denied permissions only surface later when a feature checks
        // them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                // 权限请求结果处理（不弹窗，只记录日志）
                android.util.Log.d("MainActivity", "📝 权限请求结果已返回")
            }
        }
    }

    // 在应用前台运行期间周期性上报心跳（每2分钟）
    private fun sendHeartbeat() {
        // Requires a non-empty token; when signed out, the loop keeps running but sends nothing.
        val token = com.OBRENEX.YSD.PDB.LoginActivity.getUserToken(this)
        if (!token.isNullOrEmpty()) {
            com.OBRENEX.YSD.PDB.network.ApiService.heartbeat(token, null)
        }
    }

    private fun startHeartbeat() {
        // Cancelling first makes repeated calls from onCreate and onResume keep a single loop.
        stopHeartbeat()
        heartbeatHandler = android.os.Handler(android.os.Looper.getMainLooper())
        heartbeatRunnable = object : Runnable {
            override fun run() {
                sendHeartbeat()
                // The runnable re-posts itself after each beat, so the loop runs until
                // stopHeartbeat removes it.
                heartbeatHandler?.postDelayed(this, HEARTBEAT_INTERVAL)
            }
        }
        // The first scheduled beat comes after one full interval; callers send the immediate beat
        // themselves.
        heartbeatHandler?.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
    }

    private fun stopHeartbeat() {
        // Removing the callback before dropping the references stops the self-reposting loop.
        // Without it, the old runnable would keep firing on the main looper.
        heartbeatRunnable?.let { heartbeatHandler?.removeCallbacks(it) }
        heartbeatRunnable = null
        heartbeatHandler = null
    }
}
