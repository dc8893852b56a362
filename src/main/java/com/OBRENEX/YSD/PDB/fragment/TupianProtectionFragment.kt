/*
 * Drives the image-protection screen shown inside MainActivity, mirroring protection state held by
 * the activity's ProtectionManager rather than owning it. A tap on the start button asks the
 * activity to start or stop IMAGE monitoring, and updateUI then re-reads that state, gets a risk
 * level from RiskManager and sets the button text, the large image and the status row from it. The
 * history button and the status row both open RiskRecordsActivity, but only after a login check
 * and then a VIP-or-trial check. While resumed, a usage-update broadcast triggers the same
 * refresh. A trial badge shows the remaining trial time, first from local data and again once the
 * server config arrives.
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
import com.OBRENEX.YSD.PDB.util.ProtectionManager
import com.OBRENEX.YSD.PDB.util.RiskManager
import com.OBRENEX.YSD.PDB.utils.VipHelper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TupianProtectionFragment : Fragment() {

    /**
     * Local copy of the IMAGE protection flag; updateUI overwrites it from MainActivity's
     * ProtectionManager on every refresh, so the start button's branch follows the state of the
     * last refresh.
     */
    private var isProtectionEnabled = false
    /**
     * Created in onViewCreated; any updateUI call before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var riskManager: RiskManager
    private val handler = Handler(Looper.getMainLooper())
    private var delayedUpdateRunnable: Runnable? = null

    companion object {
        /**
         * Preferences file that saveState writes the protection flag into, under
         * KEY_PROTECTION_ENABLED.
         */
        private const val PREF_NAME = "tupian_protection_prefs"
        private const val KEY_PROTECTION_ENABLED = "protection_enabled"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tupian, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before updateUI below, which reads riskManager on its first line of real work.
        riskManager = RiskManager(requireContext())

        initViews(view)
        setupListeners(view)
        updateUI()

        // 初始化体验徽章
        updateTrialBadge(view)
    }

    private fun initViews(view: View) {
        val subtitleText = view.findViewById<TextView>(R.id.subtitleText)
        // Posted so it runs after layout; before that the view's height is 0, which would give a
        // gradient with no vertical extent.
        subtitleText?.post {
            val shader = LinearGradient(
                0f, 0f, 0f, subtitleText.height.toFloat(),
                intArrayOf(Color.parseColor("#E0F7FF"), Color.parseColor("#00BFFF")),
                null,
                Shader.TileMode.CLAMP
            )
            // The gradient runs top to bottom over the text height, and CLAMP repeats the edge
            // colours outside it; invalidate forces a redraw with the new shader.
            subtitleText.paint.shader = shader
            subtitleText.invalidate()
        }
    }

    private fun setupListeners(view: View) {
        val startButton = view.findViewById<TextView>(R.id.btnStartProtection)
        val historyButton = view.findViewById<TextView>(R.id.btnViewHistory)
        val statusContainer = view.findViewById<LinearLayout>(R.id.statusContainer)

        // Toggles IMAGE protection through MainActivity; if the host is not a MainActivity the
        // calls are skipped, and updateUI still runs and shows whatever the manager reports.
        startButton?.setOnClickListener {
            val activity = activity as? MainActivity

            if (!isProtectionEnabled) {
                // isProtectionEnabled is not set here; the following updateUI reads the new value
                // back from the activity's ProtectionManager.
                activity?.startMonitoring(ProtectionManager.ProtectionType.IMAGE)
                updateUI()
            } else {
                activity?.stopMonitoring(ProtectionManager.ProtectionType.IMAGE)
                // Cleared and persisted before the refresh, although updateUI then replaces the
                // flag with the manager's value.
                isProtectionEnabled = false
                saveState()
                delayedUpdateRunnable?.let { handler.removeCallbacks(it) }
                updateUI()
            }
        }

        // Checks run in order: no token shows the login prompt, then neither VIP nor an active
        // trial opens VipActivity, and only otherwise the image risk records open, whether or not
        // protection is on.
        historyButton?.setOnClickListener {
            val ctx = requireContext()

            // A null token is treated as logged out; any non-null value, even an empty string,
            // passes this check.
            val userToken = LoginActivity.getUserToken(ctx)
            if (userToken == null) {
                // 未登录，提示登录
                (activity as? MainActivity)?.showLoginPrompt("IMAGE")
                return@setOnClickListener
            }

            // 检查是否为VIP或有有效体验时长
            val hasVip = VipHelper.hasValidVip(ctx)
            val hasTrial = VipHelper.hasActiveTrial(ctx)
            if (!hasVip && !hasTrial) {
                // 既不是VIP也没有有效体验时长，跳转到VipActivity
                startActivity(Intent(requireContext(), VipActivity::class.java))
                return@setOnClickListener
            }

            // 跳转到风险记录页面，不要求保护开启
            val intent = Intent(requireContext(), RiskRecordsActivity::class.java)
            intent.putExtra("record_type", "image")  // 传递类型
            startActivity(intent)
        }

        // Same gate as the history button, but the VIP-or-trial test goes through the single
        // hasVipOrTrial helper instead of two separate calls.
        statusContainer?.setOnClickListener {
            val ctx = requireContext()

            val userToken = LoginActivity.getUserToken(ctx)
            if (userToken == null) {
                // 未登录，提示登录
                (activity as? MainActivity)?.showLoginPrompt("IMAGE")
                return@setOnClickListener
            }

            // 检查是否为VIP或有有效体验时长
            if (!VipHelper.hasVipOrTrial(ctx)) {
                // 既不是VIP也没有有效体验时长，跳转到VipActivity
                startActivity(Intent(requireContext(), VipActivity::class.java))
                return@setOnClickListener
            }

            // 跳转到风险记录页面，不要求保护开启
            val intent = Intent(requireContext(), RiskRecordsActivity::class.java)
            intent.putExtra("record_type", "image")  // 传递类型
            startActivity(intent)
        }

    }

    private fun showProtectionEnabledUI() {
        if (!isAdded) return  // 防 Fragment 未附加

        val warningImage = view?.findViewById<ImageView>(R.id.warningImage)
        val startButton = view?.findViewById<TextView>(R.id.btnStartProtection)
        val statusContainer = view?.findViewById<LinearLayout>(R.id.statusContainer)
        val statusIcon = statusContainer?.getChildAt(0) as? ImageView
        val statusText = statusContainer?.getChildAt(1) as? TextView

        warningImage?.setImageResource(R.mipmap.baohu)
        startButton?.text = "关闭影像保护"

        statusIcon?.setImageResource(R.mipmap.jg_ok)
        statusText?.text = "当前状态:保护已开启"
        statusText?.setTextColor(Color.parseColor("#ff46ff7d"))  // 绿色风格

        statusText?.layoutParams?.let { params ->
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT
            statusText.layoutParams = params
        }
    }

    private fun updateUI() {
        // 检查Fragment是否已经附加到Activity
        if (!isAdded) return

        // 获取统一的 ProtectionManager
        isProtectionEnabled = (activity as? MainActivity)?.protectionManager
            ?.isProtectionEnabled(ProtectionManager.ProtectionType.IMAGE) ?: false

        // Level depends on the protection flag just read, so it must be computed after that line;
        // it drives both the status row and the warning image below.
        val currentRiskLevel = riskManager.getCurrentRiskLevel("image", isProtectionEnabled)

        val warningImage = view?.findViewById<ImageView>(R.id.warningImage)
        val startButton = view?.findViewById<TextView>(R.id.btnStartProtection)
        val statusContainer = view?.findViewById<LinearLayout>(R.id.statusContainer)
        // Relies on the layout order inside statusContainer: child 0 must be the ImageView and
        // child 1 the TextView, otherwise the safe casts give null and those updates are skipped.
        val statusIcon = statusContainer?.getChildAt(0) as? ImageView
        val statusText = statusContainer?.getChildAt(1) as? TextView

        // 更新状态显示
        updateRiskStatusUI(currentRiskLevel, statusIcon, statusText)

        // While enabled, SAFE and LOW_RISK show the protected image and every other level shows
        // the warning image; while disabled the warning image shows regardless of level.
        if (isProtectionEnabled) {
            startButton?.text = "关闭影像保护"

            when (currentRiskLevel) {
                RiskLevel.SAFE -> {
                    warningImage?.setImageResource(R.mipmap.baohu)
                }

                RiskLevel.LOW_RISK -> {
                    warningImage?.setImageResource(R.mipmap.baohu)
                }

                RiskLevel.MEDIUM_HIGH_RISK -> {
                    warningImage?.setImageResource(R.mipmap.warning_zhaopian)
                }

                RiskLevel.HIGH_RISK -> {
                    warningImage?.setImageResource(R.mipmap.warning_zhaopian)
                }

                else -> {
                    warningImage?.setImageResource(R.mipmap.warning_zhaopian)
                }
            }
        } else {
            startButton?.text = "开启影像保护"
            warningImage?.setImageResource(R.mipmap.warning_zhaopian)
        }
    }

    // 辅助方法（可复用/控制复杂度）
    private fun updateRiskStatusUI(riskLevel: RiskLevel, statusIcon: ImageView?, statusText: TextView?) {
        // Looks the icon up by the name in riskLevel.iconRes; getIdentifier returns 0 for an
        // unknown name, so takeIf turns 0 into null and the default icon is used, for example
        // HIGH_RISK with an unknown name ends up as jg_qt.
        val iconRes = try {
            resources.getIdentifier(riskLevel.iconRes, "mipmap", requireContext().packageName)
        } catch (e: Exception) {
            getDefaultIconForLevel(riskLevel)
        }.takeIf { it != 0 } ?: getDefaultIconForLevel(riskLevel)

        statusIcon?.setImageResource(iconRes)
        statusText?.apply {
            text = riskLevel.statusText
            // textColor must be a colour string Color.parseColor accepts; an invalid one throws
            // IllegalArgumentException, which is not caught here.
            setTextColor(Color.parseColor(riskLevel.textColor))
            setSingleLine(true)
            ellipsize = null
            // Reassigning layoutParams through the setter requests a new layout, which editing the
            // width field alone would not do.
            layoutParams?.let { params ->
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams = params
            }
        }
    }

    /**
     * The when has no else branch, so it must name every RiskLevel value; adding a level means
     * adding a branch here.
     */
    private fun getDefaultIconForLevel(riskLevel: RiskLevel): Int = when (riskLevel) {
        RiskLevel.SAFE -> R.mipmap.jg_ok
        RiskLevel.LOW_RISK -> R.mipmap.jg_ok
        RiskLevel.MEDIUM_HIGH_RISK -> R.mipmap.jg_qt
        RiskLevel.HIGH_RISK -> R.mipmap.jg_qt
        RiskLevel.NOT_PROTECTED -> R.mipmap.jg_qt
    }

    /**
     * apply writes the edit to disk in the background and returns at once, so a read straight
     * after sees the new value in memory.
     */
    private fun saveState() {
        requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PROTECTION_ENABLED, isProtectionEnabled)
            .apply()
    }

    private fun restoreState() {
        val prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        isProtectionEnabled = prefs.getBoolean(KEY_PROTECTION_ENABLED, false)
    }

    // 使用量更新广播接收器
    private val usageUpdateReceiver = object : BroadcastReceiver() {
        // Any other action reaching this receiver is ignored; for the matching one the whole
        // screen state is rebuilt through updateUI.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.OBRENEX.YSD.PDB.UPDATE_USAGE") {
                updateUI()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // 动态注册广播
        val filter = IntentFilter("com.OBRENEX.YSD.PDB.UPDATE_USAGE")
        // From Android 13 (TIRAMISU) the export flag is passed; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(usageUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(usageUpdateReceiver, filter)
        }
        // Runs after registration so that a broadcast sent during the refresh still triggers
        // another one, and the screen reflects changes made while paused.
        updateUI()  // 立即刷新一次

        // 更新体验徽章
        view?.let { updateTrialBadge(it) }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, which is swallowed here.
        try {
            requireContext().unregisterReceiver(usageUpdateReceiver)  // 必须注销，防内存泄漏
        } catch (e: Exception) {
            // 忽略
        }
        delayedUpdateRunnable?.let { handler.removeCallbacks(it) }
    }

    // ================= 更新体验徽章 =================
    private fun updateTrialBadge(view: View) {
        // Hides or fills the badge in three steps: a validity check on the expiry, a quick render
        // from cached data, then a server refresh that may change visibility.
        val badge = view.findViewById<LinearLayout>(R.id.trialBadge)
        val badgeText = view.findViewById<TextView>(R.id.trialBadgeText)

        // Layouts without these views skip the badge entirely.
        if (badge == null || badgeText == null) return

        val context = requireContext()
        // VIP users never see the badge, and neither do users without an active trial, even if an
        // expiry date is stored.
        val isUserVip = LoginActivity.isUserVip(context)
        val isTrialActive = LoginActivity.isTrialActive(context)
        val trialExpireDate = LoginActivity.getTrialExpireDate(context)

        // 直接在这里判断
        if (isUserVip || !isTrialActive) {
            // 不显示徽章
            badge.visibility = View.GONE
            return
        }

        // 先检查体验是否真的过期（从本地日期判断）
        if (!trialExpireDate.isNullOrEmpty()) {
            // Any failure while parsing or comparing the expiry hides the badge and ends the
            // method, so neither the cached render nor the server refresh runs.
            try {
                // 标准化日期格式
                var normalized = trialExpireDate.trim()
                // The expiry is normalised to seconds precision: every Z is removed and everything
                // from the first dot onward is cut, so a value shaped like
                // yyyy-MM-dd'T'HH:mm:ss.SSSZ becomes yyyy-MM-dd'T'HH:mm:ss.
                normalized = normalized.replace("Z", "")
                if (normalized.contains(".")) {
                    val dotIndex = normalized.indexOf(".")
                    if (dotIndex > 0) {
                        normalized = normalized.substring(0, dotIndex)
                    }
                }

                // 尝试解析日期
                val dateFormats = listOf(
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd HH:mm:ss"
                )
                var expireTime: Long? = null

                // The first pattern whose parse does not throw wins; parse throws ParseException
                // on a mismatch, which moves on to the next pattern. With Z removed, the result is
                // read in the device's default time zone.
                for (format in dateFormats) {
                    try {
                        val dateFormat = SimpleDateFormat(format, Locale.getDefault())
                        expireTime = dateFormat.parse(normalized)?.time
                        break
                    } catch (e: Exception) {
                        continue
                    }
                }

                // 如果无法解析日期，隐藏徽章
                if (expireTime == null) {
                    badge.visibility = View.GONE
                    return
                }

                // 检查是否已经过期
                val now = System.currentTimeMillis()
                // A remaining time of zero or less counts as expired and hides the badge.
                val remainingMs = expireTime - now

                // 如果已经过期（剩余时间 <= 0），隐藏徽章
                if (remainingMs <= 0) {
                    badge.visibility = View.GONE
                    return
                }
            } catch (e: Exception) {
                // 如果解析出错，隐藏徽章
                badge.visibility = View.GONE
                return
            }
        } else {
            // 如果没有日期，隐藏徽章
            badge.visibility = View.GONE
            return
        }

        // 如果日期有效，先显示本地缓存的时间（快速显示）
        val sharedPrefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Cached server switch; it defaults to true when the server has never answered, so the
        // badge can show before any config arrives.
        val localShowStatus = sharedPrefs.getBoolean("show_trial_status", true)

        // Parses the expiry again with the same steps as above to build the badge text.
        try {
            // 标准化日期格式
            var normalized = trialExpireDate.trim()
            normalized = normalized.replace("Z", "")
            if (normalized.contains(".")) {
                val dotIndex = normalized.indexOf(".")
                if (dotIndex > 0) {
                    normalized = normalized.substring(0, dotIndex)
                }
            }

            // 尝试解析日期
            val dateFormats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
            )
            var expireTime: Long? = null

            for (format in dateFormats) {
                try {
                    val dateFormat = SimpleDateFormat(format, Locale.getDefault())
                    expireTime = dateFormat.parse(normalized)?.time
                    break
                } catch (e: Exception) {
                    continue
                }
            }

            // The badge needs both a parsed expiry and the cached switch set to true; either one
            // missing hides it.
            if (expireTime != null && localShowStatus) {
                val now = System.currentTimeMillis()
                val remainingMs = expireTime - now

                if (remainingMs > 0) {
                    // Integer division splits the remainder, for example 5,400,000 ms gives 1 hour
                    // and (5,400,000 % 3,600,000) / 60,000 = 30 minutes.
                    val remainingHours = (remainingMs / (1000 * 60 * 60)).toInt()
                    val remainingMinutes = ((remainingMs % (1000 * 60 * 60)) / (1000 * 60)).toInt()

                    // Zero-valued parts are left out of the text; under one minute, for example
                    // 45,000 ms gives 0 hours and 0 minutes, so the about-to-expire text is shown.
                    val trialText = when {
                        remainingHours > 0 -> {
                            if (remainingMinutes > 0) "免费体验时长：剩余 ${remainingHours}小时${remainingMinutes}分钟"
                            else "免费体验时长：剩余 ${remainingHours}小时"
                        }

                        remainingMinutes > 0 -> "免费体验时长：剩余 ${remainingMinutes}分钟"
                        else -> "免费体验时长：即将到期"
                    }

                    badgeText.text = trialText
                    badge.visibility = View.VISIBLE
                } else {
                    badge.visibility = View.GONE
                }
            } else {
                badge.visibility = View.GONE
            }
        } catch (e: Exception) {
            badge.visibility = View.GONE
        }

        // 异步刷新开关状态和体验时长（从服务器获取最新数据）
        ApiService.getAppConfig { appConfig, error ->
            lifecycleScope.launch {
                // Exceptions in this block are swallowed, so a failed refresh leaves the badge as
                // the cached render set it.
                try {
                    // 保存最新的开关状态
                    val showTrialStatus = appConfig?.show_trial_status ?: true
                    // A null config, for example when the request fails, is stored as true, the
                    // same as the local default.
                    sharedPrefs.edit().putBoolean("show_trial_status", showTrialStatus).apply()

                    // 在主线程更新UI
                    withContext(Dispatchers.Main) {
                        // Only a change from the cached switch touches the badge, so when both
                        // values agree the cached render stays as it is.
                        if (showTrialStatus != localShowStatus) {
                            if (showTrialStatus) {
                                // 开关打开，显示徽章
                                try {
                                    // The same normalise-and-parse steps as the cached render run
                                    // here, but the text uses a different label prefix.
                                    var normalized = trialExpireDate.trim()
                                    normalized = normalized.replace("Z", "")
                                    if (normalized.contains(".")) {
                                        val dotIndex = normalized.indexOf(".")
                                        if (dotIndex > 0) {
                                            normalized = normalized.substring(0, dotIndex)
                                        }
                                    }

                                    val dateFormats = listOf(
                                        "yyyy-MM-dd'T'HH:mm:ss",
                                        "yyyy-MM-dd HH:mm:ss"
                                    )
                                    var expireTime: Long? = null

                                    for (format in dateFormats) {
                                        try {
                                            val dateFormat = SimpleDateFormat(format, Locale.getDefault())
                                            expireTime = dateFormat.parse(normalized)?.time
                                            break
                                        } catch (e: Exception) {
                                            continue
                                        }
                                    }

                                    if (expireTime != null) {
                                        val now = System.currentTimeMillis()
                                        val remainingMs = expireTime - now

                                        if (remainingMs > 0) {
                                            // Same hour and minute split as the cached render, for
                                            // example 7,260,000 ms gives 2 hours and 1 minute.
                                            val remainingHours = (remainingMs / (1000 * 60 * 60)).toInt()
                                            val remainingMinutes = ((remainingMs % (1000 * 60 * 60)) / (1000 * 60)).toInt()

                                            val trialText = when {
                                                remainingHours > 0 -> {
                                                    if (remainingMinutes > 0) "体验会员：剩余 ${remainingHours}小时${remainingMinutes}分钟"
                                                    else "体验会员：剩余 ${remainingHours}小时"
                                                }

                                                remainingMinutes > 0 -> "体验会员：剩余 ${remainingMinutes}分钟"
                                                else -> "体验会员：即将到期"
                                            }

                                            badgeText.text = trialText
                                            badge.visibility = View.VISIBLE
                                        } else {
                                            badge.visibility = View.GONE
                                        }
                                    } else {
                                        badge.visibility = View.GONE
                                    }
                                } catch (e: Exception) {
                                    badge.visibility = View.GONE
                                }
                            } else {
                                // 开关关闭，隐藏徽章
                                badge.visibility = View.GONE
                            }
                        }
                    }
                } catch (e: Exception) {
                    // 静默失败，不影响本地显示
                }
            }
        }
    }

}
