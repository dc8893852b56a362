/*
 * Runs the microphone-protection screen. A toggle button asks the hosting MainActivity to start or
 * stop EAVESDROP monitoring. A status row follows the RiskManager risk level and the number of
 * apps that HybridMonitoringService reports as using the microphone. A badge shows the time left
 * on a trial. updateUI reads the enabled flag back from MainActivity's protectionManager instead
 * of trusting the local field, and it runs on view creation, after each toggle, on resume and on
 * every UPDATE_USAGE broadcast. The broadcast receiver is only registered between onResume and
 * onPause, so live refreshes arrive only while the fragment is resumed.
 */
package com.OBRENEX.YSD.PDB.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.RiskRecordsActivity
import com.OBRENEX.YSD.PDB.VipActivity
import com.OBRENEX.YSD.PDB.model.RiskLevel
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.service.HybridMonitoringService
import com.OBRENEX.YSD.PDB.util.ProtectionManager
import com.OBRENEX.YSD.PDB.util.RiskManager
import com.OBRENEX.YSD.PDB.utils.VipHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EavesdropProtectionFragment : Fragment() {
    /**
     * Local copy of the protection state; updateUI overwrites it from protectionManager on every
     * call, and it falls back to false when the host is not a MainActivity.
     */
    private var isProtectionEnabled = false
    /**
     * Main-looper handler, used here only to cancel delayedUpdateRunnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Any pending refresh is removed from the handler when protection is switched off and again in
     * onPause, so it cannot fire after those points.
     */
    private var delayedUpdateRunnable: Runnable? = null
    /**
     * Set in onViewCreated; updateUI dereferences it, so updateUI must not run before the view is
     * created.
     */
    private lateinit var riskManager: RiskManager

    companion object {
        /**
         * File name shared by saveState and restoreState, so both read and write the same
         * preference.
         */
        private const val PREF_NAME = "eavesdrop_protection_prefs"
        private const val KEY_PROTECTION_ENABLED = "protection_enabled"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_qieting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before the updateUI call below, otherwise accessing the lateinit
        // property throws.
        riskManager = RiskManager(requireContext())

        initViews(view)
        setupListeners(view)
        updateUI()
        updateTrialBadge(view)
    }

    private fun initViews(view: View) {

        // The subtitle gets a gradient text fill; the safe-call skips all of it when the layout
        // has no such view.
        view.findViewById<TextView>(R.id.subtitleText)?.apply {
            // 布局完成后按实际高度设置渐变色
            post {
                // Vertical gradient from y=0 to the view's height: the first colour fills the top,
                // the second the bottom, and CLAMP extends the edge colours beyond that range.
                val shader = LinearGradient(
                    0f, 0f, 0f, height.toFloat(),
                    intArrayOf(
                        Color.parseColor("#E0F7FF"),
                        Color.parseColor("#00BFFF"),
                    ),
                    null, Shader.TileMode.CLAMP
                )
                // A shader on the paint colours the glyphs themselves; invalidate forces a redraw,
                // because the shader is set after the first layout pass.
                paint.shader = shader
                invalidate()
            }

            text = "麦克风隐私保护"
        }


    }

    private fun setupListeners(view: View) {

        // Toggle handler: it branches on the cached flag, which reflects the last updateUI run.
        view.findViewById<TextView>(R.id.btnStartProtection)?.setOnClickListener {
            val mainActivity = activity as? MainActivity
            // Turning off clears and persists the flag locally. Turning on leaves the flag alone,
            // because updateUI re-reads it from protectionManager.
            if (isProtectionEnabled) {
                mainActivity?.stopMonitoring(ProtectionManager.ProtectionType.EAVESDROP)
                isProtectionEnabled = false
                saveState()
                // Drops any queued delayed refresh so it cannot redraw the enabled state after the
                // switch-off.
                delayedUpdateRunnable?.let { handler.removeCallbacks(it) }
                updateUI()
            } else {
                // The button label afterwards follows whatever protectionManager reports once
                // startMonitoring returns, not an assumed "on".
                mainActivity?.startMonitoring(ProtectionManager.ProtectionType.EAVESDROP)
                updateUI()
            }
        }


        // History button gate, checked in order: a login token is required, then VIP or an active
        // trial, and only then are the microphone records opened.
        view.findViewById<TextView>(R.id.btnViewHistory)?.setOnClickListener {
            // A null token means the user is not logged in; the prompt is tagged with the
            // EAVESDROP context.
            if (LoginActivity.getUserToken(requireContext()) == null) {
                (activity as? MainActivity)?.showLoginPrompt("EAVESDROP")
                return@setOnClickListener
            }

            // Only users with neither a valid VIP nor an active trial are sent to the VIP page.
            if (!VipHelper.hasValidVip(requireContext()) &&
                !VipHelper.hasActiveTrial(requireContext())) {
                startActivity(Intent(requireContext(), VipActivity::class.java))
                return@setOnClickListener
            }

            val intent = Intent(requireContext(), RiskRecordsActivity::class.java)
            // The record_type extra selects which records RiskRecordsActivity shows; "microphone"
            // matches the key passed to riskManager in updateUI.
            intent.putExtra("record_type", "microphone")
            startActivity(intent)
        }


        // Tapping the status row applies the same login and VIP/trial gate as the history button
        // and opens the same records.
        view.findViewById<LinearLayout>(R.id.statusContainer)?.setOnClickListener {

            if (LoginActivity.getUserToken(requireContext()) == null) {
                (activity as? MainActivity)?.showLoginPrompt("EAVESDROP")
                return@setOnClickListener
            }

            if (!VipHelper.hasValidVip(requireContext()) &&
                !VipHelper.hasActiveTrial(requireContext())) {
                startActivity(Intent(requireContext(), VipActivity::class.java))
                return@setOnClickListener
            }

            val intent = Intent(requireContext(), RiskRecordsActivity::class.java)
            intent.putExtra("record_type", "microphone")
            startActivity(intent)
        }
    }

    /**
     * Applies a fixed "protection on" look whatever the risk level; the isAdded check keeps it
     * from touching views after detach.
     */
    private fun showProtectionEnabledUI() {
        if (!isAdded) return

        val warningImage = view?.findViewById<ImageView>(R.id.warningImage)
        val btnStartProtection = view?.findViewById<TextView>(R.id.btnStartProtection)
        val statusContainer = view?.findViewById<LinearLayout>(R.id.statusContainer)
        // The status row's children are located by position: index 0 must be the icon and index 1
        // the text. The as? casts turn a mismatch into a silent skip.
        val statusIcon = statusContainer?.getChildAt(0) as? ImageView
        val statusText = statusContainer?.getChildAt(1) as? TextView

    
            warningImage?.setImageResource(R.mipmap.baohu)
            btnStartProtection?.text = "关闭窃听保护"
            statusIcon?.setImageResource(R.mipmap.jg_ok)
            statusText?.text = "当前状态:保护已开启"
            statusText?.setTextColor(Color.parseColor("#ff46ff7d"))

            statusText?.apply {
                // Reassigning layoutParams triggers a new layout so the text width shrinks to its
                // content.
                layoutParams = layoutParams?.apply {
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }

    }

    /**
     * Public so the receiver and the host can call it. It returns early once the fragment is
     * detached, and every view lookup is null-safe for when the view is already destroyed.
     */
    fun updateUI() {
        if (!isAdded) return

        val mainActivity = activity as? MainActivity
        // Falls back to false when the host is not a MainActivity or has no protectionManager, so
        // the screen then shows the disabled state.
        isProtectionEnabled = mainActivity?.protectionManager?.isProtectionEnabled(ProtectionManager.ProtectionType.EAVESDROP) ?: false


        // Counts entries flagged isUsingMicrophone; a null list gives 0, and any exception while
        // reading the shared list is also treated as 0.
        val currentAppsCount = try {
            HybridMonitoringService.currentUsageList?.count { it.isUsingMicrophone } ?: 0
        } catch (e: Exception) {
            0
        }

        // The risk level depends on the enabled flag, so the flag must be refreshed first, as it
        // is above.
        val riskLevel = riskManager.getCurrentRiskLevel("microphone", isProtectionEnabled)

        val warningImage = view?.findViewById<ImageView>(R.id.warningImage)
        val btnStartProtection = view?.findViewById<TextView>(R.id.btnStartProtection)
        val statusContainer = view?.findViewById<LinearLayout>(R.id.statusContainer)
        val statusIcon = statusContainer?.getChildAt(0) as? ImageView
        val statusText = statusContainer?.getChildAt(1) as? TextView


        // The status row is drawn before the button and image branches below; those branches do
        // not touch it.
        updateRiskStatusUI(riskLevel, statusIcon, statusText, currentAppsCount)


        val subtitleText = view?.findViewById<TextView>(R.id.subtitleText)


        // When enabled, SAFE and LOW_RISK show the baohu image and every other level shows
        // hongcha. When disabled, hongcha is shown regardless of level.
        if (isProtectionEnabled) {
            btnStartProtection?.text = "关闭窃听保护"
            subtitleText?.text = "麦克风隐私保护"

            // 根据风险等级设置图标
            when (riskLevel) {
                RiskLevel.SAFE -> {
                    warningImage?.setImageResource(R.mipmap.baohu)
                }
                RiskLevel.LOW_RISK -> {
                    warningImage?.setImageResource(R.mipmap.baohu)
                }
                RiskLevel.MEDIUM_HIGH_RISK -> {
                    warningImage?.setImageResource(R.mipmap.hongcha)
                }
                RiskLevel.HIGH_RISK -> {
                    warningImage?.setImageResource(R.mipmap.hongcha)
                }
                else -> {
                    warningImage?.setImageResource(R.mipmap.hongcha)
                }
            }
        } else {

            btnStartProtection?.text = "开启窃听保护"
            warningImage?.setImageResource(R.mipmap.hongcha)
            subtitleText?.text = "麦克风隐私保护"


        }
    }

    /**
     * Resolves the status icon by the resource name in riskLevel.iconRes and falls back to a fixed
     * mapping. The text comes from the app count or the level, and the colour always comes from
     * the level.
     */
    private fun updateRiskStatusUI(riskLevel: RiskLevel, statusIcon: ImageView?, statusText: TextView?, currentAppsCount: Int = 0) {
        val iconResId = try {
            // getIdentifier returns 0 when no mipmap of that name exists, which is why 0 is tested
            // instead of relying on an exception.
            val resId = resources.getIdentifier(riskLevel.iconRes, "mipmap", requireContext().packageName)
            if (resId == 0) {

                getDefaultIconForLevel(riskLevel)
            } else {
                resId
            }
        } catch (e: Exception) {

            getDefaultIconForLevel(riskLevel)
        }

        statusIcon?.setImageResource(iconResId)


        // The app count replaces the level text only while protection is on and the count is
        // positive; for example, 2 apps gives the "检测到 2 个应用使用麦克风" message. Otherwise
        // riskLevel.statusText is shown.
        val displayText = if (isProtectionEnabled) {
            if (currentAppsCount > 0) {
                "检测到 $currentAppsCount 个应用使用麦克风"
            } else {
                riskLevel.statusText
            }
        } else {
            riskLevel.statusText
        }

        statusText?.text = displayText
        statusText?.setTextColor(Color.parseColor(riskLevel.textColor))


        statusText?.apply {
            layoutParams = layoutParams?.apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            // Allows the status text to wrap onto several lines now that its width follows its
            // content.
            isSingleLine = false
        }
    }

    /**
     * Fallback when the named icon cannot be found: both safe levels map to jg_ok and the three
     * others to jg_qt. This when has no else branch, so any added RiskLevel must be handled here.
     */
    private fun getDefaultIconForLevel(riskLevel: RiskLevel): Int {
        return when (riskLevel) {
            RiskLevel.SAFE -> R.mipmap.jg_ok
            RiskLevel.LOW_RISK -> R.mipmap.jg_ok
            RiskLevel.MEDIUM_HIGH_RISK -> R.mipmap.jg_qt
            RiskLevel.HIGH_RISK -> R.mipmap.jg_qt
            RiskLevel.NOT_PROTECTED -> R.mipmap.jg_qt
        }
    }

    /**
     * apply() queues the write asynchronously; the value comes from the cached flag, so it must be
     * updated before this call.
     */
    private fun saveState() {
        val editor = requireContext().getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).edit()
        editor.putBoolean(KEY_PROTECTION_ENABLED, isProtectionEnabled)
        editor.apply()
    }

    /**
     * An absent key reads as false, meaning protection off.
     */
    private fun restoreState() {
        val prefs = requireContext().getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)
        isProtectionEnabled = prefs.getBoolean(KEY_PROTECTION_ENABLED, false)
    }

    /**
     * Refreshes the screen on each matching broadcast; other actions that reach it are ignored.
     */
    private val usageUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.OBRENEX.YSD.PDB.UPDATE_USAGE") {
                updateUI()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter("com.OBRENEX.YSD.PDB.UPDATE_USAGE")
        // From Android 13 a runtime-registered receiver must declare its export flag; NOT_EXPORTED
        // limits it to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                usageUpdateReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireContext().registerReceiver(usageUpdateReceiver, filter)
        }

        // Redraws on resume because broadcasts sent while paused were not received.
        updateUI()
        // 更新体验会员角标
        view?.let { updateTrialBadge(it) }
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered,
        // and that exception is swallowed here.
        try {
            requireContext().unregisterReceiver(usageUpdateReceiver)
        } catch (e: Exception) {

        }
        delayedUpdateRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * 更新体验会员角标
     */
    private fun updateTrialBadge(view: View) {
        // Nullable lookups, so layouts without a badge skip all trial logic.
        val trialBadge = view.findViewById<LinearLayout?>(R.id.trialBadge)
        val trialBadgeText = view.findViewById<TextView?>(R.id.trialBadgeText)

        if (trialBadge != null && trialBadgeText != null) {
            val context = requireContext()
            // All three trial inputs come from LoginActivity; only a non-VIP user with an active
            // trial can see the badge.
            val isUserVip = com.OBRENEX.YSD.PDB.LoginActivity.isUserVip(context)
            val isTrialActive = com.OBRENEX.YSD.PDB.LoginActivity.isTrialActive(context)
            val trialExpireDate = com.OBRENEX.YSD.PDB.LoginActivity.getTrialExpireDate(context)

            // 判断逻辑：显示角标的条件
            val shouldShowBadge = if (isUserVip) {
                // 已购买VIP：不显示角标（隐藏）
                false
            } else if (isTrialActive) {
                // 未购买VIP且激活了体验会员：显示角标
                true
            } else {
                // 未购买VIP且未激活体验会员：隐藏角标
                false
            }

            // The badge also needs a non-empty expiry string; every other case falls through to
            // the final branch, which hides it.
            if (shouldShowBadge && !trialExpireDate.isNullOrEmpty()) {
                // 判断体验会员是否处于有效时间内
                // 归一化类似 2025-12-01T16:04:16Z / 2025-12-01 16:04:16.123
                val normalizedExpire = try {
                    // Strips Z and anything from the first dot onward, so a value shaped like
                    // yyyy-MM-ddTHH:mm:ss.SSSZ becomes yyyy-MM-ddTHH:mm:ss. A dot at index 0 is
                    // left in place.
                    var s = trialExpireDate.trim().replace("Z", "")
                    val dotIdx = s.indexOf('.')
                    if (dotIdx > 0) s = s.substring(0, dotIdx)
                    s
                } catch (_: Exception) { trialExpireDate }

                val isTrialValid = try {
                    // 尝试两种格式
                    val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                    val plain = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    // Tries the T-separated pattern first, then the space-separated one; if both
                    // fail the result is null.
                    val parsed = try { iso.parse(normalizedExpire) } catch (_: Exception) { try { plain.parse(normalizedExpire) } catch (_: Exception) { null } }

                    if (parsed == null) {
                        false
                    } else {
                        val now = java.util.Date()
                        // A positive difference means the expiry is still in the future; an
                        // unparsable date counts as invalid.
                        parsed.time - now.time > 0  // 判断是否在体验时间内
                    }
                } catch (_: Exception) {
                    false
                }

                // An expired or unparsable trial hides the badge and returns, so the config
                // request below is never made.
                if (!isTrialValid) {
                    // 不在体验时间内，隐藏角标
                    trialBadge.visibility = View.GONE
                    return
                }

                // 检查是否应该显示体验时长（从SharedPreferences获取配置）
                val prefs = context.getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE)
                // Cached server flag, defaulting to true until a config response has been stored.
                val showTrialStatus = prefs.getBoolean("show_trial_status", true)

                // 根据服务器配置判断是否显示体验时长文字
                if (isTrialValid && showTrialStatus) {
                    // 计算剩余时间，使用毫秒级精度
                    // 复用上面的解析逻辑
                    val normalized = try {
                        // Same normalisation as above, applied again to the same expiry string.
                        var s = trialExpireDate.trim().replace("Z", "")
                        val dotIdx = s.indexOf('.')
                        if (dotIdx > 0) s = s.substring(0, dotIdx)
                        s
                    } catch (_: Exception) { trialExpireDate }

                    try {
                        val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                        val plain = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                        val parsed = try { iso.parse(normalized) } catch (_: Exception) { try { plain.parse(normalized) } catch (_: Exception) { null } }

                        if (parsed != null) {
                            val now = java.util.Date()
                            val remaining = parsed.time - now.time
                            if (remaining > 0) {
                                // 将毫秒转换为小时和分钟（向下取整）
                                val remainingHours = (remaining / (1000L * 60 * 60)).toInt()
                                val remainingMinutes = ((remaining % (1000L * 60 * 60)) / (1000L * 60)).toInt()
                                // Zero parts are dropped: 2 h 0 min shows hours only, 0 h 45 min
                                // shows minutes only, and under one minute shows the 即将到期 text.
                                trialBadgeText.text = if (remainingHours > 0) {
                                    if (remainingMinutes > 0) {
                                        "免费体验时长：剩余 ${remainingHours}小时${remainingMinutes}分钟"
                                    } else {
                                        "免费体验时长：剩余 ${remainingHours}小时"
                                    }
                                } else {
                                    if (remainingMinutes > 0) {
                                        "免费体验时长：剩余 ${remainingMinutes}分钟"
                                    } else {
                                        "免费体验时长：即将到期"
                                    }
                                }
                                // The badge becomes visible only after its text is set.
                                trialBadge.visibility = View.VISIBLE
                            } else {
                                // 已过期，隐藏角标
                                trialBadge.visibility = View.GONE
                            }
                        } else {
                            trialBadge.visibility = View.GONE
                        }
                    } catch (parseError: Exception) {
                        trialBadge.visibility = View.GONE
                    }
                } else {
                    // 根据服务器配置不显示体验时长文字
                    trialBadge.visibility = View.GONE
                }

                // 获取服务器配置（异步，不影响首次显示）
                ApiService.getAppConfig { config, error ->
                    lifecycleScope.launch {
                        try {
                            // A failed request delivers a null config, which reads as true, so
                            // errors never hide the badge.
                            val showStatus = config?.show_trial_status ?: true
                            // 保存到 SharedPreferences
                            prefs.edit().putBoolean("show_trial_status", showStatus).apply()

                            // 切换到主线程更新UI
                            withContext(Dispatchers.Main) {
                                // Only redraws when the fetched flag differs from the cached one
                                // used in the first pass; otherwise the first-pass badge stays.
                                // This pass labels the text with the 体验会员 prefix.
                                if (showStatus != showTrialStatus) {
                                    // 配置发生变化，更新UI
                                    if (showStatus) {
                                        // 需要显示体验时长
                                        val normalized = try {
                                            // Same normalisation of the expiry string as the first
                                            // pass.
                                            var s = trialExpireDate.trim().replace("Z", "")
                                            val dotIdx = s.indexOf('.')
                                            if (dotIdx > 0) s = s.substring(0, dotIdx)
                                            s
                                        } catch (_: Exception) { trialExpireDate }

                                        try {
                                            val iso = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                                            val plain = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                                            val parsed = try { iso.parse(normalized) } catch (_: Exception) { try { plain.parse(normalized) } catch (_: Exception) { null } }

                                            if (parsed != null) {
                                                val now = java.util.Date()
                                                val remaining = parsed.time - now.time
                                                if (remaining > 0) {
                                                    // 将毫秒转换为小时和分钟
                                                    val remainingHours = (remaining / (1000L * 60 * 60)).toInt()
                                                    // Same hour and minute arithmetic as the first pass,
                                                    // applied to the time remaining at the moment the
                                                    // response arrives.
                                                    val remainingMinutes = ((remaining % (1000L * 60 * 60)) / (1000L * 60)).toInt()
                                                    trialBadgeText.text = if (remainingHours > 0) {
                                                        if (remainingMinutes > 0) {
                                                            "体验会员：剩余 ${remainingHours}小时${remainingMinutes}分钟"
                                                        } else {
                                                            "体验会员：剩余 ${remainingHours}小时"
                                                        }
                                                    } else {
                                                        if (remainingMinutes > 0) {
                                                            "体验会员：剩余 ${remainingMinutes}分钟"
                                                        } else {
                                                            "体验会员：即将到期"
                                                        }
                                                    }
                                                    // Shown only while time remains; an expired or
                                                    // unparsable date hides the badge instead.
                                                    trialBadge.visibility = View.VISIBLE
                                                } else {
                                                    trialBadge.visibility = View.GONE
                                                }
                                            } else {
                                                trialBadge.visibility = View.GONE
                                            }
                                        } catch (parseError: Exception) {
                                            trialBadge.visibility = View.GONE
                                        }
                                    } else {
                                        // 不需要显示体验时长
                                        trialBadge.visibility = View.GONE
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // 忽略错误
                        }
                    }
                }
            } else {
                // 隐藏角标（未激活体验会员、已购买VIP 或 没有到期时间）
                trialBadge.visibility = View.GONE
            }
        }
    }
}
