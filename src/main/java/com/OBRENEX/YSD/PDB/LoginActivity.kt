/*
 * Signs a user in or registers them with phone and password, or starts WeChat login, and stores
 * the result in shared preferences. Each submit checks its input, locks the buttons through
 * setRequesting and calls ApiService. The reply is moved to the main thread and handled in
 * handleAuthResult, which saves the session with saveLogin and then opens MainActivity, passing on
 * any redirect_tab. WeChat login puts a callback on WXEntryActivity, and onDestroy clears it
 * again.
 */
package com.OBRENEX.YSD.PDB

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.wechat.WechatLoginManager
import com.OBRENEX.YSD.PDB.wxapi.WXEntryActivity

/**
 * 登录/注册界面
 *
 * Phone login, phone registration and WeChat login. The companion object owns the session and
 * membership values kept in the prefs file user_prefs; the rest of the app reads them through it.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var tabLogin: TextView
    private lateinit var tabRegister: TextView
    private lateinit var loginCard: LinearLayout
    private lateinit var registerCard: LinearLayout

    private lateinit var loginPhoneInput: EditText
    private lateinit var loginPasswordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var loginProgress: ProgressBar

    private lateinit var registerPhoneInput: EditText
    private lateinit var registerPasswordInput: EditText
    private lateinit var registerConfirmPasswordInput: EditText
    private lateinit var registerButton: Button
    private lateinit var registerProgress: ProgressBar

    private lateinit var wechatLoginButton: Button
    private lateinit var agreeCheckBox: CheckBox
    private lateinit var agreementText: TextView

    /**
     * True while a login or register request is in flight. Only one request runs at a time.
     */
    private var isRequesting = false

    /**
     * initViews must run before the listeners are set or showLoginTab is called, because both
     * touch lateinit fields and would throw UninitializedPropertyAccessException without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        supportActionBar?.hide()

        // getColor throws if the color resource is missing; the empty catch keeps the default
        // status bar color instead of failing the screen.
        try {
            window.statusBarColor = ContextCompat.getColor(this, R.color.tech_primary_dark)
        } catch (_: Exception) {}

        initViews()
        setupAgreementText()

        tabLogin.setOnClickListener { showLoginTab(true) }
        tabRegister.setOnClickListener { showLoginTab(false) }
        loginButton.setOnClickListener { doLogin() }
        registerButton.setOnClickListener { doRegister() }
        wechatLoginButton.setOnClickListener { doWechatLogin() }

        // The login tab is chosen on every creation, including recreation, because nothing saves
        // which tab was selected.
        showLoginTab(true)
    }

    private fun initViews() {
        tabLogin = findViewById(R.id.tabLogin)
        tabRegister = findViewById(R.id.tabRegister)
        loginCard = findViewById(R.id.loginCard)
        registerCard = findViewById(R.id.registerCard)

        loginPhoneInput = findViewById(R.id.loginPhoneInput)
        loginPasswordInput = findViewById(R.id.loginPasswordInput)
        loginButton = findViewById(R.id.loginButton)
        loginProgress = findViewById(R.id.loginProgress)

        registerPhoneInput = findViewById(R.id.registerPhoneInput)
        registerPasswordInput = findViewById(R.id.registerPasswordInput)
        registerConfirmPasswordInput = findViewById(R.id.registerConfirmPasswordInput)
        registerButton = findViewById(R.id.registerButton)
        registerProgress = findViewById(R.id.registerProgress)

        wechatLoginButton = findViewById(R.id.wechatLoginButton)
        agreeCheckBox = findViewById(R.id.agreeCheckBox)
        agreementText = findViewById(R.id.agreementText)
    }

    /**
     * 切换登录/注册标签
     */
    private fun showLoginTab(login: Boolean) {
        // Exactly one card is visible; the other is GONE, so it takes no layout space.
        loginCard.visibility = if (login) View.VISIBLE else View.GONE
        registerCard.visibility = if (login) View.GONE else View.VISIBLE

        val selectedColor = colorOr(R.color.tech_accent, "#00E5FF")
        val normalColor = colorOr(R.color.text_white_secondary, "#B3FFFFFF")
        tabLogin.setTextColor(if (login) selectedColor else normalColor)
        tabRegister.setTextColor(if (login) normalColor else selectedColor)
    }

    /**
     * Returns the resource color, or parses the hex fallback if the lookup throws; for example,
     * "#B3FFFFFF" gives white at alpha 0xB3.
     */
    private fun colorOr(resId: Int, fallback: String): Int {
        return try {
            ContextCompat.getColor(this, resId)
        } catch (e: Exception) {
            Color.parseColor(fallback)
        }
    }

    /**
     * 设置《用户协议》《隐私政策》链接，打开方式与欢迎页相同
     */
    private fun setupAgreementText() {
        val text = "我已阅读并同意《用户协议》和《隐私政策》"
        val spannable = SpannableString(text)
        val linkColor = colorOr(R.color.tech_accent, "#00E5FF")

        fun makeLink(linkText: String, agreementType: String) {
            // indexOf finds the first match; in this text 《用户协议》 starts at 7 and spans 7 to 13
            // (end exclusive), and 《隐私政策》 spans 14 to 20.
            val start = text.indexOf(linkText)
            // If the phrase is not found, no span is added and that phrase stays plain text.
            if (start == -1) return
            val end = start + linkText.length
            spannable.setSpan(ForegroundColorSpan(linkColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent = Intent(this@LoginActivity, AgreementActivity::class.java)
                        intent.putExtra("agreement_type", agreementType)
                        startActivity(intent)
                    }

                    // Color and underline are set here again so the link looks the same whatever
                    // link color the TextView applies.
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = linkColor
                        ds.isUnderlineText = true
                    }
                },
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        makeLink("《用户协议》", "user_agreement")
        makeLink("《隐私政策》", "privacy_policy")

        agreementText.text = spannable
        agreementText.setLinkTextColor(linkColor)
        // Without LinkMovementMethod, taps never reach ClickableSpan.onClick.
        agreementText.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops the tapped span from being painted with the default
        // selection color.
        agreementText.highlightColor = Color.TRANSPARENT
    }

    /**
     * Shows a toast and returns false when the box is unchecked. Registration and WeChat login
     * call this; doLogin does not.
     */
    private fun requireAgreement(): Boolean {
        if (!agreeCheckBox.isChecked) {
            Toast.makeText(this, "请先阅读并同意《用户协议》和《隐私政策》", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * 手机号登录
     */
    private fun doLogin() {
        // Returns while a request is in flight, on top of the buttons that setRequesting disables.
        if (isRequesting) return

        // The phone is trimmed and the password is not, so spaces inside the password are kept.
        val phone = loginPhoneInput.text?.toString()?.trim().orEmpty()
        val password = loginPasswordInput.text?.toString().orEmpty()
        // The phone is trimmed first, so input of only spaces counts as empty.
        if (phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show()
            return
        }

        // The screen stays locked until the callback reaches handleAuthResult, which is the only
        // place that unlocks it.
        setRequesting(true)
        // The callback is wrapped in runOnUiThread, so handleAuthResult always runs on the main
        // thread, whichever thread ApiService calls back on.
        ApiService.login(phone, password) { response, error ->
            runOnUiThread { handleAuthResult(phone, response, error, "登录失败") }
        }
    }

    /**
     * 手机号注册
     */
    private fun doRegister() {
        if (isRequesting) return

        val phone = registerPhoneInput.text?.toString()?.trim().orEmpty()
        val password = registerPasswordInput.text?.toString().orEmpty()
        val confirmPassword = registerConfirmPasswordInput.text?.toString().orEmpty()
        if (phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show()
            return
        }
        // The compare is exact and untrimmed, so "abc " and "abc" count as different.
        if (password != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }
        // The agreement is checked last, so input errors are reported before the agreement prompt.
        if (!requireAgreement()) return

        setRequesting(true)
        ApiService.register(phone, password) { response, error ->
            runOnUiThread { handleAuthResult(phone, response, error, "注册失败") }
        }
    }

    /**
     * Runs on the main thread. A successful response is saved even if this screen has been
     * closed meanwhile; navigation happens only while it is still alive.
     */
    private fun handleAuthResult(
        phone: String,
        response: ApiService.AuthResponse?,
        error: String?,
        fallbackMessage: String
    ) {
        // A null response is a failure: the error text is shown if given, else the fallback such
        // as "登录失败". Views are touched only while the activity is not destroyed.
        if (response == null) {
            if (!isDestroyed) {
                setRequesting(false)
                Toast.makeText(this, error ?: fallbackMessage, Toast.LENGTH_SHORT).show()
            }
            return
        }

        // applicationContext is used so the save does not depend on this activity, which may
        // already be finishing.
        saveLogin(applicationContext, phone, response)

        // After the session is saved, a finishing screen stops here without navigating.
        if (isFinishing || isDestroyed) return
        setRequesting(false)
        // Registration shows this same "登录成功" toast, because both flows share this path.
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()

        // MainActivity reads redirect_tab in onCreate and onNewIntent.
        val redirectTab = intent.getStringExtra("redirect_tab")
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            if (redirectTab != null) putExtra("redirect_tab", redirectTab)
            // If MainActivity is already in the task, the activities above it are closed and the
            // existing instance gets this intent through onNewIntent instead of being recreated.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(mainIntent)
        // Finishing here keeps Back in MainActivity from returning to the login screen.
        finish()
    }

    /**
     * commit writes synchronously, so the values are stored before this method returns and
     * navigation starts.
     */
    private fun saveLogin(context: Context, phone: String, response: ApiService.AuthResponse) {
        // putString with null removes the key, so values from an earlier account do not remain.
        prefs(context)
            .edit()
            .putString("user_token", response.token)
            .putString("user_id", response.user_id)
            .putString("user_nickname", response.nickname)
            .putString("user_avatar_url", response.avatar_url)
            .putString("user_phone", phone)
            .commit()

        // Membership goes through the shared companion method, so it uses the same keys as the
        // rest of the app.
        updateMembershipInfo(
            context,
            response.is_vip,
            response.vip_expire_date,
            response.trial_active,
            response.trial_expire_date
        )
    }

    /**
     * The flag and all three buttons change together. Both progress bars are toggled, though only
     * the visible card's bar can be seen.
     */
    private fun setRequesting(requesting: Boolean) {
        isRequesting = requesting
        loginProgress.visibility = if (requesting) View.VISIBLE else View.GONE
        registerProgress.visibility = if (requesting) View.VISIBLE else View.GONE
        loginButton.isEnabled = !requesting
        registerButton.isEnabled = !requesting
        wechatLoginButton.isEnabled = !requesting
    }

    /**
     * 微信登录
     *
     * WXEntryActivity exchanges the code, saves the session and opens MainActivity itself; this
     * screen only closes on success. The same callback also hears the failures raised by
     * WechatLoginManager.login, such as WeChat not being installed.
     */
    private fun doWechatLogin() {
        // WeChat login checks the shared flag but never sets it, so the buttons stay enabled while
        // WeChat is open.
        if (isRequesting) return
        if (!requireAgreement()) return

        // The cancel and error toasts use applicationContext, so they can still show after this
        // activity is gone.
        val callback = object : WechatLoginManager.WechatLoginCallback {
            override fun onSuccess(code: String) {
                runOnUiThread {
                    // The isFinishing check stops finish being called a second time.
                    if (!isFinishing) finish()
                }
            }

            override fun onCancel() {
                runOnUiThread {
                    Toast.makeText(applicationContext, "已取消微信登录", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(error: String) {
                runOnUiThread {
                    Toast.makeText(applicationContext, "微信登录失败：$error", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The callback is set before login is launched, so WXEntryActivity can find it when WeChat
        // returns.
        WXEntryActivity.wechatLoginCallback = callback
        WechatLoginManager.init(this)
        WechatLoginManager.login(this, callback)
    }

    override fun onDestroy() {
        // The field is process-wide; it is cleared so it does not keep this activity alive.
        WXEntryActivity.wechatLoginCallback = null
        super.onDestroy()
    }

    companion object {
        private const val PREFS_NAME = "user_prefs"
        private const val KEY_IS_VIP = "is_vip"
        private const val KEY_VIP_EXPIRE_DATE = "vip_expire_date"
        private const val KEY_TRIAL_ACTIVE = "trial_active"
        private const val KEY_TRIAL_EXPIRE_DATE = "trial_expire_date"

        private fun prefs(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * 获取登录Token，null 表示未登录
         */
        fun getUserToken(context: Context): String? {
            // The token is read through AppSettings rather than the prefs here, and an empty
            // string is treated the same as no token.
            return com.OBRENEX.YSD.PDB.utils.AppSettings.getToken(context)?.takeIf { it.isNotEmpty() }
        }

        /**
         * 更新本地缓存的会员信息
         *
         * Called from OkHttp threads as well, and callers may read right after, so the write is
         * synchronous. A null date removes its key.
         */
        fun updateMembershipInfo(
            context: Context,
            isVip: Boolean,
            vipExpireDate: String?,
            trialActive: Boolean,
            trialExpireDate: String?
        ) {
            // Each call overwrites all four values; for example, isVip=false with a null
            // vipExpireDate also removes the stored expiry.
            prefs(context).edit()
                .putBoolean(KEY_IS_VIP, isVip)
                .putString(KEY_VIP_EXPIRE_DATE, vipExpireDate)
                .putBoolean(KEY_TRIAL_ACTIVE, trialActive)
                .putString(KEY_TRIAL_EXPIRE_DATE, trialExpireDate)
                .commit()
        }

        /**
         * Returns false when nothing was ever saved or after logout.
         */
        fun isUserVip(context: Context): Boolean {
            return prefs(context).getBoolean(KEY_IS_VIP, false)
        }

        fun getVipExpireDate(context: Context): String? {
            return prefs(context).getString(KEY_VIP_EXPIRE_DATE, null)
        }

        fun isTrialActive(context: Context): Boolean {
            return prefs(context).getBoolean(KEY_TRIAL_ACTIVE, false)
        }

        fun getTrialExpireDate(context: Context): String? {
            return prefs(context).getString(KEY_TRIAL_EXPIRE_DATE, null)
        }

        /**
         * 退出登录：清空整个 user_prefs
         */
        fun logout(context: Context) {
            // clear removes every key in user_prefs at once, both session and membership.
            prefs(context).edit().clear().commit()
        }

        /**
         * 显示名称：昵称，否则手机号，否则“未登录”
         */
        fun getUserDisplayName(context: Context): String {
            // Empty strings are skipped as well as nulls, so a nickname of "" falls through to the
            // phone.
            val sp = prefs(context)
            val nickname = sp.getString("user_nickname", null)
            if (!nickname.isNullOrEmpty()) return nickname
            val phone = sp.getString("user_phone", null)
            if (!phone.isNullOrEmpty()) return phone
            return "未登录"
        }
    }
}
