/*
 * Drives the communication-protection screen. It reads whether COMMUNICATION protection is on from
 * the hosting MainActivity's protectionManager, asks RiskManager for the current risk level, and
 * paints the status icon, status text, top image and toggle button from those two values. The
 * toggle and the history controls hand off to MainActivity to start or stop monitoring and to show
 * login prompts. The risk-records screen is gated behind a login token and a valid VIP.
 * isProtectionEnabled is a cache rewritten by every updateUI call, which runs on view creation, on
 * each resume, after each toggle, and whenever the UPDATE_USAGE broadcast arrives while the
 * fragment is resumed.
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
import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.RiskRecordsActivity
import com.OBRENEX.YSD.PDB.VipActivity
import com.OBRENEX.YSD.PDB.model.RiskLevel
import com.OBRENEX.YSD.PDB.util.ProtectionManager
import com.OBRENEX.YSD.PDB.util.RiskManager
import com.OBRENEX.YSD.PDB.utils.VipHelper

class TongxinProtectionFragment : Fragment() {

    // 风险管理器
    private lateinit var riskManager: RiskManager

    // 保护状态
    private var isProtectionEnabled = false

    // 延迟更新任务
    private var delayedUpdateRunnable: Runnable? = null

    // 主线程Handler
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Name of the private SharedPreferences file, and the key inside it, that saveState and
     * restoreState use for the toggle flag.
     */
    companion object {
        private const val PREF_NAME = "tongxin_protection_prefs"
        private const val KEY_PROTECTION_ENABLED = "protection_enabled"
    }

    // 收到使用情况更新广播时刷新UI
    private val usageUpdateReceiver = object : BroadcastReceiver() {
        // Registered in onResume and unregistered in onPause, so refreshes from this receiver
        // happen only while the fragment is resumed; the action is rechecked before refreshing.
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == "com.OBRENEX.YSD.PDB.UPDATE_USAGE") {
                updateUI()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tongxin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化组件
        riskManager = RiskManager(requireContext())

        // riskManager is assigned before this because updateUI dereferences the lateinit field and
        // would throw if it ran first.
        initViews(view)
        setupListeners(view)
        updateUI()
    }

    private fun initViews(view: View) {
        val subtitleText = view.findViewById<TextView>(R.id.subtitleText)
        // The gradient spans the TextView's height, which is only known after layout, so the
        // shader is built in a posted runnable. It runs vertically from the first colour to the
        // second, and CLAMP repeats the end colours outside that range.
        subtitleText?.post {
            val linearGradient = LinearGradient(
                0f, 0f, 0f, subtitleText.height.toFloat(),
                intArrayOf(
                    Color.parseColor("#E0F7FF"),
                    Color.parseColor("#00BFFF")
                ),
                null, Shader.TileMode.CLAMP
            )
            // Setting a shader on the paint does not redraw the view by itself, hence the
            // invalidate that follows.
            subtitleText.paint.shader = linearGradient
            subtitleText.invalidate()
        }
    }

    private fun setupListeners(view: View) {
        val btnStartProtection = view.findViewById<TextView>(R.id.btnStartProtection)
        val btnViewHistory = view.findViewById<TextView>(R.id.btnViewHistory)
        val statusContainer = view.findViewById<LinearLayout>(R.id.statusContainer)

        btnStartProtection?.setOnClickListener {
            val mainActivity = activity as? MainActivity

            // The branch trusts the flag cached by the last updateUI. When starting, the flag is
            // not set here; it is re-read from protectionManager by the updateUI call that
            // follows.
            if (!isProtectionEnabled) {
                // 启动保护
                mainActivity?.startMonitoring(ProtectionManager.ProtectionType.COMMUNICATION)
                // 启动后立即更新一次UI
                updateUI()

            } else {
                // 关闭保护
                mainActivity?.stopMonitoring(ProtectionManager.ProtectionType.COMMUNICATION)
                // On stop the flag is cleared and persisted first, but the updateUI below
                // overwrites it with whatever protectionManager then reports.
                isProtectionEnabled = false
                saveState()

                // 停止延迟更新
                delayedUpdateRunnable?.let { handler.removeCallbacks(it) }

                updateUI()
            }
        }

        // The gates run in order. With no stored token, MainActivity shows the login prompt for
        // COMMUNICATION. A token without a valid VIP opens VipActivity. Only when both pass is
        // RiskRecordsActivity opened with record_type set to communication.
        btnViewHistory?.setOnClickListener {
            // 检查登录状态
            if (LoginActivity.getUserToken(requireContext()) == null) {
                (activity as? MainActivity)?.showLoginPrompt("COMMUNICATION")
                return@setOnClickListener
            }

            // 检查VIP状态
            if (!VipHelper.hasValidVip(requireContext())) {
                val intent = Intent(requireContext(), VipActivity::class.java)
                startActivity(intent)
                return@setOnClickListener
            }

            val intent = Intent(requireContext(), RiskRecordsActivity::class.java)
            intent.putExtra("record_type", "communication")
            startActivity(intent)
        }

        // Runs the same gate sequence as the history button, so a change to the checks or the
        // extra must be made in both handlers.
        statusContainer?.setOnClickListener {
            // 检查登录状态
            if (LoginActivity.getUserToken(requireContext()) == null) {
                (activity as? MainActivity)?.showLoginPrompt("COMMUNICATION")
                return@setOnClickListener
            }

            // 检查VIP状态
            if (!VipHelper.hasValidVip(requireContext())) {
                val intent = Intent(requireContext(), VipActivity::class.java)
                startActivity(intent)
                return@setOnClickListener
            }

            val intent = Intent(requireContext(), RiskRecordsActivity::class.java)
            intent.putExtra("record_type", "communication")
            startActivity(intent)
        }
    }

    // 立即显示保护已开启状态
    private fun showProtectionEnabledUI() {
        // Returns unless the fragment is added to its activity, since the view lookups below
        // depend on it.
        if (!isAdded) return

        val warningImage = view?.findViewById<ImageView>(R.id.warningImage)
        val btnStart = view?.findViewById<TextView>(R.id.btnStartProtection)
        val statusContainer = view?.findViewById<LinearLayout>(R.id.statusContainer)
        // Icon and text are found by position, as the first and second children of
        // statusContainer. If that layout is reordered, these casts yield null and the updates
        // silently skip.
        val statusIcon = statusContainer?.getChildAt(0) as? ImageView
        val statusText = statusContainer?.getChildAt(1) as? TextView

        // 立即显示保护已开启状态
        warningImage?.setImageResource(R.mipmap.baohu)
        btnStart?.text = "关闭通信保护"

        // 保护已开启状态（绿色）
        statusIcon?.setImageResource(R.mipmap.jg_ok)
        statusText?.text = "当前状态:保护已开启"
        statusText?.setTextColor(Color.parseColor("#ff46ff7d"))

        // 设置宽度为包裹内容，不限制最大宽度
        val params = statusText?.layoutParams
        params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        statusText?.layoutParams = params
    }

    // 更新UI
    private fun updateUI() {
        // The activity cast and requireContext calls further down need the fragment to be
        // attached, so this returns early otherwise.
        if (!isAdded) return

        // 检查当前保护状态
        val mainActivity = activity as? MainActivity
        // A missing MainActivity host or a null protectionManager counts as off, so the screen
        // then shows the unprotected state.
        isProtectionEnabled = mainActivity?.protectionManager
            ?.isProtectionEnabled(ProtectionManager.ProtectionType.COMMUNICATION)
            ?: false

        // 确保使用最新的 isProtectionEnabled 状态
        val riskLevel = riskManager.getCurrentRiskLevel("communication", isProtectionEnabled)

        // 直接在这里更新UI
        val warningImage = view?.findViewById<ImageView>(R.id.warningImage)
        val btnStart = view?.findViewById<TextView>(R.id.btnStartProtection)
        val statusContainer = view?.findViewById<LinearLayout>(R.id.statusContainer)
        val statusIcon = statusContainer?.getChildAt(0) as? ImageView
        val statusText = statusContainer?.getChildAt(1) as? TextView

        // 根据风险等级更新状态显示
        updateRiskStatusUI(riskLevel, statusIcon, statusText)

        // 基于保护状态更新顶部图标和按钮文本
        if (isProtectionEnabled) {
            // 保护已开启：显示保护图标和关闭按钮
            btnStart?.text = "关闭通信保护"

            // With protection on, SAFE and LOW_RISK show the shield image. MEDIUM_HIGH_RISK,
            // HIGH_RISK and any other level, such as NOT_PROTECTED, show the warning image.
            when (riskLevel) {
                RiskLevel.SAFE, RiskLevel.LOW_RISK -> warningImage?.setImageResource(R.mipmap.baohu)
                RiskLevel.MEDIUM_HIGH_RISK, RiskLevel.HIGH_RISK -> warningImage?.setImageResource(R.mipmap.warning_tongxin)
                else -> warningImage?.setImageResource(R.mipmap.warning_tongxin)
            }
        } else {
            // 保护未开启：显示警告图标和开启按钮
            btnStart?.text = "开启通信保护"
            // With protection off, the warning image shows whatever the risk level, while the
            // status row still follows riskLevel through updateRiskStatusUI.
            warningImage?.setImageResource(R.mipmap.warning_tongxin)
        }
    }

    // 根据风险等级更新状态显示
    private fun updateRiskStatusUI(riskLevel: RiskLevel, statusIcon: ImageView?, statusText: TextView?) {
        // 更新状态图标
        val iconResId = try {
            // iconRes is resolved by name in the mipmap type. getIdentifier returns 0 for an
            // unknown name, and both that and any exception fall back to getDefaultIconForLevel.
            // For example, a HIGH_RISK level whose iconRes names no mipmap still gets jg_qt.
            val resId = resources.getIdentifier(riskLevel.iconRes, "mipmap", requireContext().packageName)
            if (resId != 0) resId else getDefaultIconForLevel(riskLevel)
        } catch (e: Exception) {
            getDefaultIconForLevel(riskLevel)
        }
        statusIcon?.setImageResource(iconResId)

        // 更新状态文字
        statusText?.text = riskLevel.statusText
        // Color.parseColor throws IllegalArgumentException for a malformed textColor string, and
        // this call sits outside the try block above.
        statusText?.setTextColor(Color.parseColor(riskLevel.textColor))

        // 设置宽度为包裹内容，不限制最大宽度
        val params = statusText?.layoutParams
        params?.width = ViewGroup.LayoutParams.WRAP_CONTENT
        statusText?.layoutParams = params

        // 设置单行显示，不省略
        statusText?.isSingleLine = true
        statusText?.ellipsize = null
    }

    private fun getDefaultIconForLevel(riskLevel: RiskLevel): Int {
        // The when is used as an expression with no else, so it must cover every RiskLevel. Adding
        // a level will fail compilation here until it is mapped.
        return when (riskLevel) {
            RiskLevel.SAFE -> R.mipmap.jg_ok
            RiskLevel.LOW_RISK -> R.mipmap.jg_ok
            RiskLevel.MEDIUM_HIGH_RISK -> R.mipmap.jg_qt
            RiskLevel.HIGH_RISK -> R.mipmap.jg_qt
            RiskLevel.NOT_PROTECTED -> R.mipmap.jg_qt
        }
    }

    private fun saveState() {
        // apply writes asynchronously. The only caller is the toggle-off path, so the stored value
        // is false.
        val prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean(KEY_PROTECTION_ENABLED, isProtectionEnabled)
        editor.apply()
    }

    private fun restoreState() {
        val prefs = requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        isProtectionEnabled = prefs.getBoolean(KEY_PROTECTION_ENABLED, false)
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.OBRENEX.YSD.PDB.UPDATE_USAGE")

        // Android 13 added the export flag to registerReceiver. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out, and older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(usageUpdateReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(usageUpdateReceiver, filter)
        }

        // Refreshes on every resume so the screen matches protectionManager's current state when
        // the user returns to it.
        updateUI()
    }

    override fun onPause() {
        super.onPause()
        // 确保取消注册
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and the catch absorbs that.
            requireContext().unregisterReceiver(usageUpdateReceiver)
        } catch (e: Exception) {
            // 注册可能不存在
        }
        // 停止延迟更新
        delayedUpdateRunnable?.let { handler.removeCallbacks(it) }
    }
}
