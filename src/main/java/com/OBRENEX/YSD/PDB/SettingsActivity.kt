/*
 * A settings screen that shows the stored record limit and auto-cleanup period, lets the user
 * change both through single-choice dialogs, and handles account actions: clearing history,
 * logging out, deleting the account and binding a username and password. onCreate creates the
 * settings and repository objects first, then initViews looks up the cards and starts an
 * asynchronous config request, then setupListeners wires the clicks, and finally updateUI renders
 * the values and login state. Each dialog choice saves the new value and calls updateUI again so
 * the labels match what was saved. Network callbacks switch to the UI thread with runOnUiThread
 * before they touch any view.
 */
package com.OBRENEX.YSD.PDB

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.OBRENEX.YSD.PDB.database.UsageHistoryRepository
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService
import com.OBRENEX.YSD.PDB.service.HybridMonitoringService
import com.OBRENEX.YSD.PDB.service.ReliableMonitoringService
import com.OBRENEX.YSD.PDB.utils.AppSettings

/**
 * 设置界面Activity
 * 提供各种应用设置选项
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Holds recordLimit and autoCleanupDays, which updateUI reads and the two choice dialogs
     * write; it is assigned in onCreate before initViews, setupListeners or updateUI run.
     */
    private lateinit var appSettings: AppSettings
    /**
     * Both the clear-data path and the delete-account path use this repository through
     * clearOldRecords(0).
     */
    private lateinit var historyRepository: UsageHistoryRepository

    // UI组件
    private lateinit var recordLimitCard: CardView
    private lateinit var recordLimitText: TextView
    /**
     * The Value views show the formatted current setting that updateUI writes.
     */
    private lateinit var recordLimitValue: TextView

    private lateinit var cleanupDaysCard: CardView
    private lateinit var cleanupDaysText: TextView
    private lateinit var cleanupDaysValue: TextView

    private lateinit var userAgreementCard: CardView
    private lateinit var privacyPolicyCard: CardView
    private lateinit var userReviewsCard: CardView

    private lateinit var clearDataCard: CardView
    private lateinit var logoutCard: CardView
    private lateinit var deleteAccountCard: CardView
    /**
     * Starts hidden and is shown only when the remote config allows username login.
     */
    private lateinit var bindPhoneCard: CardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.hide()
        appSettings = AppSettings(this)
        historyRepository = UsageHistoryRepository(this)

        // The safe call skips the back handler when the layout has no btnBack view.
        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener { finish() }

        initViews()
        setupListeners()
        updateUI()
    }

    private fun initViews() {
        recordLimitCard = findViewById(R.id.recordLimitCard)
        recordLimitText = findViewById(R.id.recordLimitText)
        recordLimitValue = findViewById(R.id.recordLimitValue)

        cleanupDaysCard = findViewById(R.id.cleanupDaysCard)
        cleanupDaysText = findViewById(R.id.cleanupDaysText)
        cleanupDaysValue = findViewById(R.id.cleanupDaysValue)

        userAgreementCard = findViewById(R.id.userAgreementCard)
        privacyPolicyCard = findViewById(R.id.privacyPolicyCard)
        userReviewsCard = findViewById(R.id.userReviewsCard)

        clearDataCard = findViewById(R.id.clearDataCard)
        logoutCard = findViewById(R.id.logoutCard)
        deleteAccountCard = findViewById(R.id.deleteAccountCard)
        bindPhoneCard = findViewById(R.id.bindPhoneCard)

        // 默认隐藏，异步读取 API 配置决定是否显示
        bindPhoneCard.visibility = View.GONE
        // A null config or a false or missing allow_username_login flag keeps the card hidden. The
        // callback may run off the main thread, so the visibility change is posted to the UI
        // thread.
        ApiService.getAppConfig { config ->
            runOnUiThread {
                bindPhoneCard.visibility = if (config?.allow_username_login == true) View.VISIBLE else View.GONE
            }
        }
    }

    private fun setupListeners() {
        recordLimitCard.setOnClickListener { showRecordLimitDialog() }
        cleanupDaysCard.setOnClickListener { showCleanupDaysDialog() }

        userAgreementCard.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("agreement_type", "user_agreement")
            startActivity(intent)
        }
        privacyPolicyCard.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("agreement_type", "privacy_policy")
            startActivity(intent)
        }
        userReviewsCard.setOnClickListener { startActivity(Intent(this, ReviewsActivity::class.java)) }

        clearDataCard.setOnClickListener { showClearDataDialog() }
        logoutCard.setOnClickListener { showLogoutDialog() }
        bindPhoneCard.setOnClickListener { showBindPhoneDialog() }
    }

    /**
     * 登录状态共用一个设置卡片：
     *   - 已登录：显示红色「注销账号」
     *   - 未登录：显示青色「去登录」，点击跳转 LoginActivity
     */
    private fun updateUI() {
        // —— 记录数量 / 清理天数 ——
        val recordLimit = appSettings.recordLimit
        // -1 is the sentinel for no limit, so a stored value of 500 shows as "500条".
        recordLimitValue.text = if (recordLimit == -1) "无限制" else "${recordLimit}条"

        val cleanupDays = appSettings.autoCleanupDays
        cleanupDaysValue.text = when (cleanupDays) {
            -1 -> "永不清理"
            else -> "${cleanupDays}天"
        }

        // —— 登录状态卡片 ——
        val isLoggedIn = LoginActivity.getUserToken(this) != null
        // The user counts as logged in when LoginActivity.getUserToken returns a non-null token.
        logoutCard.visibility = if (isLoggedIn) View.VISIBLE else View.GONE

        // The card's first child is taken as the title TextView. If it is not a TextView, or the
        // lookup throws, titleTv is null, the text and color calls are skipped, and the click
        // listener below is still set.
        val titleTv = try { deleteAccountCard.getChildAt(0) as? TextView } catch (e: Exception) { null }
        if (isLoggedIn) {
            titleTv?.text = "注销账号"
            titleTv?.setTextColor(getColor(R.color.status_danger_red))
            // The listener is replaced every time updateUI runs, so the card's action follows the
            // login state from the most recent run.
            deleteAccountCard.setOnClickListener { showDeleteAccountDialog() }
        } else {
            titleTv?.text = "去登录"
            // If the tech_accent color lookup throws, a hard-coded cyan is used instead.
            try { titleTv?.setTextColor(getColor(R.color.tech_accent)) }
            catch (e: Exception) { titleTv?.setTextColor(android.graphics.Color.parseColor("#00E5FF")) }
            deleteAccountCard.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * 显示记录数量限制对话框
     */
    private fun showRecordLimitDialog() {
        val options = appSettings.getRecordLimitOptions()
        val currentLimit = appSettings.recordLimit

        val items = options.map { it.first }.toTypedArray()
        // If the stored value matches no option, indexOfFirst returns -1 and no item is
        // preselected.
        val currentIndex = options.indexOfFirst { it.second == currentLimit }

        AlertDialog.Builder(this)
            .setTitle("选择记录显示条数")
            .setSingleChoiceItems(items, currentIndex) { dialog, which ->
                val selectedLimit = options[which].second
                // The value is written before updateUI so the label reads the new setting.
                appSettings.recordLimit = selectedLimit
                updateUI()
                dialog.dismiss()
                Toast.makeText(this, "已设置为：${options[which].first}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示自动清除时间对话框
     */
    private fun showCleanupDaysDialog() {
        val options = appSettings.getCleanupDaysOptions()
        val currentDays = appSettings.autoCleanupDays

        val items = options.map { it.first }.toTypedArray()
        // Uses the same -1 no-selection fallback as the record-limit dialog.
        val currentIndex = options.indexOfFirst { it.second == currentDays }

        AlertDialog.Builder(this)
            .setTitle("选择自动清理时间")
            .setSingleChoiceItems(items, currentIndex) { dialog, which ->
                val selectedDays = options[which].second
                appSettings.autoCleanupDays = selectedDays
                updateUI()
                dialog.dismiss()
                Toast.makeText(this, "已设置为：${options[which].first}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示清除数据确认对话框
     */
    private fun showClearDataDialog() {
        // On confirm, all history is cleared. Any exception from resetting
        // ReliableMonitoringService's state is swallowed, so the success toast still appears.
        AlertDialog.Builder(this)
            .setTitle("清除所有数据")
            .setMessage("此操作将删除所有历史记录，无法恢复。确定要继续吗？")
            .setPositiveButton("确定") { _, _ ->
                // 清空所有历史记录
                historyRepository.clearOldRecords(0) // 传入0表示清除所有记录

                // 重置所有监控服务的状态
                try {
                    // 重置可靠监控服务状态
                    ReliableMonitoringService.resetMonitoringState()
                } catch (e: Exception) {
                    // 忽略错误
                }

                Toast.makeText(this, "所有历史数据已清除", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示退出登录确认对话框
     */
    private fun showLogoutDialog() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ ->
                LoginActivity.logout(this)
                // The session is cleared first, so LoginActivity starts in a logged-out state.
                Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
                // 跳转到登录页面
                val intent = Intent(this, LoginActivity::class.java)
                // These flags remove every existing activity in the task, so Back cannot return to
                // an authenticated screen. finish() also closes this one.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 注销账号：两次确认 → 服务端停用（尽力而为）→ 清理本地 → 杀进程
     */
    private fun showDeleteAccountDialog() {
        AlertDialog.Builder(this)
            .setTitle("注销账号")
            .setMessage("注销账号将清除所有数据，包括历史记录、设置等，并退出应用。此操作不可恢复。\n\n确定要继续吗？")
            .setPositiveButton("继续") { _, _ -> showDeleteAccountSecondConfirmDialog() }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * setCancelable(false) stops a back press or outside tap from dismissing this dialog; only the
     * two buttons close it.
     */
    private fun showDeleteAccountSecondConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("最后确认")
            .setMessage("您确定要注销账号吗？\n\n注销后将清除所有数据，无法恢复！")
            .setPositiveButton("确定注销") { _, _ -> performDeleteAccount() }
            .setNegativeButton("我再想想", null)
            .setCancelable(false)
            .show()
    }

    /**
     * The token comes from AppSettings.getToken, not from LoginActivity.getUserToken. A null or
     * empty token skips the server call. The local wipe runs whether deactivation succeeds or
     * fails; a failure only adds an extra toast.
     */
    private fun performDeleteAccount() {
        val token = AppSettings.getToken(this)
        if (!token.isNullOrEmpty()) {
            ApiService.deactivateAccount(token) { success ->
                runOnUiThread {
                    if (!success) Toast.makeText(this, "网络异常，已在本地完成注销", Toast.LENGTH_SHORT).show()
                    finishDeleteLocally()
                }
            }
        } else {
            finishDeleteLocally()
        }
    }

    /**
     * History is cleared and settings are reset before the preference files are emptied and the
     * services are stopped. The 1000 ms delay lets the toast appear before finishAffinity closes
     * the task's activities and the process kills itself.
     */
    private fun finishDeleteLocally() {
        historyRepository.clearOldRecords(0)
        appSettings.resetToDefaults()
        clearAllPreferences()
        stopAllServices()
        Toast.makeText(this, "账号已注销，正在退出...", Toast.LENGTH_SHORT).show()
        Handler(Looper.getMainLooper()).postDelayed({
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
        }, 1000)
    }

    /**
     * Each named preference file is emptied with clear().apply(), including user_prefs and
     * app_settings.
     */
    private fun clearAllPreferences() {
        listOf(
            "eavesdrop_protection_prefs", "tupian_protection_prefs",
            "tongxin_protection_prefs", "toukui_protection_prefs",
            "user_prefs", "app_settings", "app_prefs", "vip_price_cache"
        ).forEach { getSharedPreferences(it, MODE_PRIVATE).edit().clear().apply() }
    }

    /**
     * Each stopService call has its own try block, so a failure for one service does not keep the
     * others from being stopped.
     */
    private fun stopAllServices() {
        listOf(
            ReliableMonitoringService::class.java,
            HybridMonitoringService::class.java,
            AccessibilityMonitorService::class.java
        ).forEach { try { stopService(Intent(this, it)) } catch (e: Exception) { /* ignore */ } }
    }

    /**
     * Logged-out users are sent to LoginActivity instead of seeing the dialog.
     */
    private fun showBindPhoneDialog() {
        if (LoginActivity.getUserToken(this) == null) {
            Toast.makeText(this, "请先登录后再绑定手机号", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }

        val view = layoutInflater.inflate(R.layout.dialog_bind_phone, null)
        val inputPhone = view.findViewById<EditText>(R.id.inputPhone)
        val inputPassword = view.findViewById<EditText>(R.id.inputPassword)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        // Makes the window background transparent so the inflated layout's own background is what
        // shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        view.findViewById<TextView>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.btnSave).setOnClickListener {
            val username = inputPhone.text?.toString()?.trim()
            val password = inputPassword.text?.toString()
            // The username is trimmed and the password is not, so a password made only of spaces
            // passes this check.
            if (username.isNullOrEmpty() || password.isNullOrEmpty()) {
                Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The token is read again at save time, because the session may have ended while the
            // dialog was open.
            val token = LoginActivity.getUserToken(this)
            if (token.isNullOrEmpty()) {
                Toast.makeText(this, "请先登录后再绑定账号", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return@setOnClickListener
            }

            // In the callback, a non-null error wins and its text is shown as the toast. Otherwise
            // a returned user's account is saved under user_phone in user_prefs and the dialog
            // closes. If both are null, a generic failure message is shown.
            ApiService.bindPhone(token, username, password) { user, error ->
                runOnUiThread {
                    when {
                        error != null -> Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                        user != null -> {
                            val prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                            prefs.edit().putString("user_phone", user.account).apply()
                            Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show()
                            dialog.dismiss()
                        }
                        else -> Toast.makeText(this, "绑定失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * Up navigation just finishes this activity, the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
