/*
 * Shows a splash screen and lets the user in only after they have accepted the agreement; that
 * acceptance is a flag stored in the "app_prefs" shared preferences. On first launch,
 * showAgreementDialog blocks entry. Its Agree button saves the flag and schedules
 * startMainActivity, and its Disagree button closes the activity. On later launches, onCreate
 * schedules startMainActivity directly. startMainActivity refreshes membership data through
 * ApiService when a login token exists. Every path then ends in navigateTo(MainActivity), which
 * replaces the task.
 */
package com.OBRENEX.YSD.PDB

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit

class WelcomeActivity : AppCompatActivity() {

    /**
     * Delay in milliseconds. Both scheduled starts use it, so returning users and users who just
     * agreed each wait 2 s before leaving.
     */
    private val SPLASH_DELAY = 2000L // 2秒启动延迟

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        
        setupStatusBar()

        // 检查是否已经同意了用户协议
        if (!hasAgreedToTerms()) {
            // No navigation is scheduled on this path; only the Agree button starts the countdown.
            showAgreementDialog()
        } else {
            // 已经同意，跳转到主页
            Handler(Looper.getMainLooper()).postDelayed({
                startMainActivity()
            }, SPLASH_DELAY)
        }
    }

    private fun setupStatusBar() {
        window.statusBarColor = ContextCompat.getColor(this, R.color.tech_primary_dark)
    }

    /**
     * The default is false, so a fresh install or cleared data shows the dialog. The key must
     * match the one written in setAgreedToTerms.
     */
    private fun hasAgreedToTerms(): Boolean {
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        return sharedPref.getBoolean("agreed_to_terms_v2", false)
    }

    private fun setAgreedToTerms() {
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The core-ktx edit extension applies the change asynchronously by default.
        sharedPref.edit { putBoolean("agreed_to_terms_v2", true) }
    }

    private fun showAgreementDialog() {
        // A null parent is passed because the AlertDialog supplies the container for the view.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_agreement, null)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnAgree = dialogView.findViewById<Button>(R.id.btnAgree)
        val btnDisagree = dialogView.findViewById<Button>(R.id.btnDisagree)

        // 设置协议链接
        val text = "欢迎使用防窃听隐私盾Pro！\n\n我们非常重视保护您的个人信息和隐私，请您认真阅读并理解《用户协议》及《隐私政策》。点击下方链接可查看详细内容。"
        // Span indexes are computed on text, so the SpannableString must wrap exactly that string.
        val spannableString = android.text.SpannableString(text)
        
        // 使用主题强调色用于链接
        val linkColor = try {
            // If the resource lookup throws, a literal fallback colour is used instead.
            ContextCompat.getColor(this, R.color.tech_accent)
        } catch (e: Exception) {
            Color.parseColor("#00E5FF") // 备选青色
        }
        
        dialogMessage.setLinkTextColor(linkColor)
        
        // Marks every occurrence of linkText with a colour span and a clickable span over [start,
        // end). For example, a 6-character title found at index i covers i..i+6 exclusive. The
        // search resumes at end, so matches never overlap. If linkText is absent, nothing is
        // added.
        fun makeLink(text: String, spannable: android.text.SpannableString, color: Int, linkText: String, onLinkClick: () -> Unit) {
            var start = text.indexOf(linkText)
            while (start != -1) {
                val end = start + linkText.length
                spannable.setSpan(
                    android.text.style.ForegroundColorSpan(color),
                    start,
                    end,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    object : android.text.style.ClickableSpan() {
                        override fun onClick(widget: View) {
                            // The dialog is not dismissed here, so it is still showing when the
                            // user returns from the opened page.
                            onLinkClick()
                        }
                        
                        override fun updateDrawState(ds: android.text.TextPaint) {
                            super.updateDrawState(ds)
                            // This overrides the paint colour so the link uses the given colour
                            // instead of the default link colour.
                            ds.color = color
                            ds.isUnderlineText = true // 下划线
                        }
                    },
                    start,
                    end,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                start = text.indexOf(linkText, end)
            }
        }

        // Sends agreement_type "user_agreement"; the privacy link below sends "privacy_policy".
        makeLink(text, spannableString, linkColor, "《用户协议》") { 
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("agreement_type", "user_agreement")
            startActivity(intent)
        }
        
        makeLink(text, spannableString, linkColor, "《隐私政策》") {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("agreement_type", "privacy_policy")
            startActivity(intent)
        }

        dialogMessage.text = spannableString
        // Without LinkMovementMethod, taps never reach the ClickableSpan onClick handlers.
        dialogMessage.movementMethod = android.text.method.LinkMovementMethod.getInstance()

        // Because the dialog is not cancelable, back presses and outside taps cannot close it;
        // only the two buttons can.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // 自定义背景
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        btnAgree.setOnClickListener {
            // The flag is saved before dismissing, so the next launch skips the dialog.
            setAgreedToTerms()
            dialog.dismiss()
            // 开始启动倒计时
            Handler(Looper.getMainLooper()).postDelayed({
                startMainActivity()
            }, SPLASH_DELAY)
        }

        btnDisagree.setOnClickListener {
            dialog.dismiss()
            // Nothing is saved here, so the agreement is asked for again on the next launch.
            finish()
        }
        
        dialog.show()
        
        // 为弹窗设置特定宽度以限制其大小
        val displayMetrics = resources.displayMetrics
        // The width is applied after show(). On a 1080 px wide screen, 1080 × 0.82 = 885.6, which
        // toInt truncates to 885.
        val width = (displayMetrics.widthPixels * 0.82f).toInt() // 屏幕宽度的 82%
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun startMainActivity() {
        // 检查会员状态
        val token = LoginActivity.getUserToken(this)
        // With no stored token, the profile request is skipped.
        if (token.isNullOrEmpty()) {
            navigateTo(MainActivity::class.java)
            return
        }

        // Both results switch to the UI thread before updating LoginActivity state and starting an
        // activity.
        com.OBRENEX.YSD.PDB.network.ApiService.getUserProfile(token) { response, _ ->
            if (response != null) {
                runOnUiThread {
                    LoginActivity.updateMembershipInfo(
                        this,
                        response.is_vip,
                        response.vip_expire_date,
                        response.trial_active,
                        response.trial_expire_date
                    )
                    navigateTo(MainActivity::class.java)
                }
            } else {
                // The logout and navigation run on the main thread too.
                runOnUiThread {
                    // Any null response, with its error argument ignored, logs the user out, but
                    // navigation still continues to MainActivity.
                    LoginActivity.logout(this)
                    navigateTo(MainActivity::class.java)
                }
            }
        }
    }

    private fun navigateTo(target: Class<*>) {
        val intent = Intent(this, target).apply {
            // CLEAR_TASK removes this screen from the back stack, so pressing back in MainActivity
            // cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
        
        // API 34 and above use overrideActivityTransition; older versions use the deprecated call
        // with the same fade animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, android.R.anim.fade_out)
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * super is not called, so back presses are ignored on this screen.
     */
    override fun onBackPressed() {
        // 在欢迎页面禁用返回键
    }
}
