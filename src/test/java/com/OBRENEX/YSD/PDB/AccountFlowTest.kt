/*
 * Runs the app's account flows under Robolectric: tests start from WelcomeActivity or
 * LoginActivity, click views, and check stored preferences, started intents, toasts and dialogs.
 * setUp takes a BackendServer from TestSupport.useBackend before each test. ApiService answers on
 * OkHttp threads, so results are awaited with TestSupport.awaitMain while idle advances the paused
 * main looper. Started intents come from Robolectric's shared queue and helpers pop them in order;
 * splashFrom records when the current splash timer began, so afterSplash can check its two-second
 * edge.
 */
package com.OBRENEX.YSD.PDB

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.OBRENEX.YSD.PDB.fragment.EavesdropProtectionFragment
import com.OBRENEX.YSD.PDB.fragment.TongxinProtectionFragment
import com.OBRENEX.YSD.PDB.fragment.TupianProtectionFragment
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.utils.VipHelper
import com.OBRENEX.YSD.PDB.wechat.WechatLoginManager
import com.OBRENEX.YSD.PDB.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendServer
import java.time.Duration

/** Launch, agreements and account: every flow starts at WelcomeActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {
    /**
     * A getter, so each use fetches the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = TestSupport.useBackend()
    }

    // ---------- jobs ----------

    @Test
    fun firstLaunchAgreementDialogLinksRefusalAndConsent() {
        // No agreed flag is stored yet, so creation shows the agreement dialog.
        val refused = launchWelcome()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDisagree).performClick()
        // Disagreeing finishes the activity and leaves agreed_to_terms_v2 false, so the next
        // launch asks again.
        assertTrue(refused.isFinishing)
        assertFalse(agreedFlag())

        val welcome = launchWelcome()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val message = dialog.findViewById<TextView>(R.id.dialogMessage)
        // zip pairs the spans, in text order, with their files; each click must start an
        // AgreementActivity that shows that asset verbatim.
        for ((link, file) in links(message).zip(listOf("user_agreement.txt", "privacy_policy.txt"))) {
            link.onClick(message)
            val agreement = startNext(welcome, AgreementActivity::class.java).get()
            assertEquals(asset(file), agreement.findViewById<TextView>(R.id.agreementContent).text.toString())
        }

        // Agreeing restarts the splash timer, so afterSplash measures its two seconds from this
        // click.
        splashFrom = SystemClock.uptimeMillis()
        dialog.findViewById<View>(R.id.btnAgree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(agreedFlag())
        // After consent the first tab shown is the eavesdrop protection fragment.
        val main = Robolectric.buildActivity(MainActivity::class.java, afterSplash(welcome)).setup().get()
        assertTrue(fragment(main) is EavesdropProtectionFragment)
    }

    @Test
    fun laterLaunchSkipsDialogAndRefreshesMembership() {
        agree()
        signedUp()
        val token = LoginActivity.getUserToken(app)
        // The fresh account has neither VIP nor trial, so these local true and FUTURE values must
        // be overwritten by the launch's profile refresh.
        LoginActivity.updateMembershipInfo(app, true, FUTURE, true, FUTURE) // stale local values
        val welcome = launchWelcome()
        // The stored flag suppresses the dialog, and no other dialog was shown in this test.
        assertNull(ShadowDialog.getLatestDialog())
        afterSplash(welcome)
        assertEquals(token, LoginActivity.getUserToken(app))
        assertMembership(false, null, false, null) // refreshed from the server's profile before MainActivity opens

        // A token the server no longer knows: the profile fails, the user is logged out, MainActivity still opens,
        // all on the main thread: nothing happens until its looper runs.
        app.getSharedPreferences("user_prefs", 0).edit().putString("user_token", "unknown-token").commit()
        val stale = launchWelcome()
        // Runs the looper through the splash while the profile request is still out on an OkHttp
        // thread.
        idle(2_000)
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time, not looper time, until the failed answer has queued work on the main
        // looper, the token is gone, or 10 s pass.
        while (shadowOf(Looper.getMainLooper()).isIdle && LoginActivity.getUserToken(app) != null && System.currentTimeMillis() < end) Thread.sleep(10)
        // The token is still there, which shows the logout waits for the main looper rather than
        // running on the network thread.
        assertEquals("unknown-token", LoginActivity.getUserToken(app))
        assertNull(shadowOf(stale).peekNextStartedActivity())
        // awaitMain runs the queued work; only then is MainActivity started and the token cleared.
        TestSupport.awaitMain { shadowOf(stale).peekNextStartedActivity() != null }
        nextIntent(stale, MainActivity::class.java)
        assertNull(LoginActivity.getUserToken(app))
    }

    @Test
    fun agreementScreenShowsEachTextAndBackCloses() {
        // LoginActivity's consent line links the first two, as the welcome dialog does; VipActivity opens the third.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val consent = login.findViewById<TextView>(R.id.agreementText)
        // Clicking each consent link pops its intent; the VIP agreement has no link here, so its
        // intent is built by hand with agreement_type vip_agreement.
        val intents = links(consent).map { it.onClick(consent); nextIntent(login, AgreementActivity::class.java) } +
            Intent(app, AgreementActivity::class.java).putExtra("agreement_type", "vip_agreement")
        for ((intent, title) in intents.zip(listOf("用户协议", "隐私政策", "会员服务协议"))) {
            val screen = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
            assertEquals(title, screen.findViewById<TextView>(R.id.titleText).text.toString())
            // The asset name follows the extra, so vip_agreement reads vip_agreement.txt;
            // isNotBlank stops two empty texts from passing as equal.
            val expected = asset(intent.getStringExtra("agreement_type") + ".txt")
            assertTrue(expected.isNotBlank())
            assertEquals(expected, screen.findViewById<TextView>(R.id.agreementContent).text.toString())
            screen.tap(R.id.btnBack)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun registerFromProtectionPromptSignsInAndReturnsToThatTab() {
        agree()
        // An existing account, used below to see a duplicate registration refused.
        val known = signedUp()
        LoginActivity.logout(app)
        val main = launchToMain()
        val login = loginFromTab(main, R.id.tab_tupian).get()
        // tab_tupian becomes redirect_tab IMAGE, which the login later sends back to MainActivity.
        assertEquals("IMAGE", login.intent.getStringExtra("redirect_tab"))

        login.register(known)
        // The server's refusal reaches the toast; the form stays open and no token is stored.
        TestSupport.awaitMain { ShadowToast.getTextOfLatestToast() == "该手机号已注册，请直接登录" }
        assertFalse(login.isFinishing)
        assertNull(LoginActivity.getUserToken(app))

        val phone = newPhone()
        login.register(phone)
        // Success finishes LoginActivity after storing the token and display name.
        TestSupport.awaitMain { login.isFinishing }
        assertNotNull(LoginActivity.getUserToken(app))
        // After phone registration the display name is the phone itself.
        assertEquals(phone, LoginActivity.getUserDisplayName(app))
        main.get().tap(R.id.tab_qieting) // wherever the user is meanwhile, the login returns to the prompting tab
        backToMain(main, login, "IMAGE")
        assertTrue(fragment(main.get()) is TupianProtectionFragment)
    }

    @Test
    fun loginFromProtectionPromptRefusesWrongPasswordAndReturnsToThatTab() {
        agree()
        val phone = signedUp()
        LoginActivity.logout(app)
        val main = launchToMain()
        val login = loginFromTab(main, R.id.tab_tongxin).get()

        login.logIn(phone, "wrong-password")
        TestSupport.awaitMain { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertFalse(login.isFinishing)
        // After a failed attempt the login button is enabled again, so the user can retry.
        assertTrue(login.findViewById<View>(R.id.loginButton).isEnabled)
        assertNull(LoginActivity.getUserToken(app))

        login.logIn(phone, PASSWORD)
        TestSupport.awaitMain { login.isFinishing }
        assertNotNull(LoginActivity.getUserToken(app))
        val toMain = shadowOf(login).peekNextStartedActivity()
        val copy = Intent(toMain) // MainActivity.onNewIntent removes the extra from the intent it gets
        backToMain(main, login, "COMMUNICATION")
        assertTrue(fragment(main.get()) is TongxinProtectionFragment)
        // Where no MainActivity is running, the one created from that intent opens on the same tab.
        assertTrue(fragment(Robolectric.buildActivity(MainActivity::class.java, copy).setup().get()) is TongxinProtectionFragment)
    }

    @Test
    fun wechatLoginExchangesCodeAndReportsRefusals() {
        agree()
        val main = launchToMain()
        val login = loginFromTab(main, R.id.tab_qieting).get()
        login.findViewById<CheckBox>(R.id.agreeCheckBox).isChecked = true
        login.tap(R.id.wechatLoginButton)
        // Robolectric has no WeChat client installed, so the API object is created but the login
        // stops at the 未安装 toast.
        assertNotNull(WechatLoginManager.getWXAPI())
        assertEquals("微信登录失败：未安装微信客户端", ShadowToast.getTextOfLatestToast())

        // WeChat's part: its answer reaches WXEntryActivity.
        fun answer(errCode: Int, code: String? = null): WXEntryActivity =
            Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
                .also { it.onResp(SendAuth.Resp().apply { this.errCode = errCode; this.code = code }) }

        // Each answer builds a fresh WXEntryActivity that finishes itself; cancel and denial give
        // their own toasts and store nothing.
        assertTrue(answer(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing)
        assertEquals("已取消微信登录", ShadowToast.getTextOfLatestToast())
        assertTrue(answer(BaseResp.ErrCode.ERR_AUTH_DENIED).isFinishing)
        // showedToast searches every toast shown, not only the latest.
        assertTrue(ShadowToast.showedToast("微信登录失败：拒绝授权"))
        assertNull(LoginActivity.getUserToken(app))
        assertFalse(login.isFinishing)

        // nanoTime makes the code unique to this run.
        val entry = answer(BaseResp.ErrCode.ERR_OK, "wx-code-${System.nanoTime()}")
        // Waits for both the stored token and the waiting LoginActivity closing; WXEntryActivity
        // then starts MainActivity.
        TestSupport.awaitMain { LoginActivity.getUserToken(app) != null && login.isFinishing }
        nextIntent(entry, MainActivity::class.java)
        assertTrue(LoginActivity.getUserDisplayName(app).startsWith("微信用户"))
    }

    @Test
    fun loggedInStateShowsNameAndStoredSession() {
        agree()
        val main = launchToMain()
        main.get().tap(R.id.tab_wode)
        // Before any login the 我的 tab shows 未登录.
        assertEquals("未登录", userName(main.get()))
        val login = loginFromTab(main, R.id.tab_qieting).get()
        val phone = newPhone()
        login.register(phone)
        TestSupport.awaitMain { login.isFinishing }
        backToMain(main, login, "EAVESDROP")
        main.get().tap(R.id.tab_wode)
        assertEquals(phone, userName(main.get()))

        // The stored token is the server's session of this user; membership is what the server sent.
        var profile: ApiService.UserProfileResponse? = null
        // Called directly with the stored token; awaitMain polls until the OkHttp-thread callback
        // sets profile.
        ApiService.getUserProfile(LoginActivity.getUserToken(app)!!) { p, _ -> profile = p }
        TestSupport.awaitMain { profile != null }
        assertEquals(phone, profile!!.account)
        assertMembership(profile!!.is_vip, profile!!.vip_expire_date, profile!!.trial_active, profile!!.trial_expire_date)
    }

    @Test
    fun logoutFromSettingsClearsSessionAndProtectionsAskAgain() {
        agree()
        signedUp()
        val main = launchToMain()
        main.get().tap(R.id.tab_wode)
        // The settings entry lives in the 我的 fragment's view, not in the activity layout.
        fragment(main.get())!!.requireView().findViewById<View>(R.id.menuSettings).performClick()
        val settings = startNext(main.get(), SettingsActivity::class.java).get()
        settings.tap(R.id.logoutCard)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.pause().stop().destroy() // the new task (NEW_TASK|CLEAR_TASK) closes it, with its pending profile refresh
        // Runs what the logout posted before its results are checked.
        idle()

        assertNull(LoginActivity.getUserToken(app))
        // Logout clears user_prefs entirely, not only the token.
        assertTrue(app.getSharedPreferences("user_prefs", 0).all.isEmpty())
        assertMembership(false, null, false, null)
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        Robolectric.buildActivity(LoginActivity::class.java, next).setup()
        // After logout a protection tab asks for login again; loginFromTab asserts the 需要登录
        // prompt.
        loginFromTab(launchToMain(), R.id.tab_tupian)
    }

    @Test
    fun heartbeatEveryTwoMinutesWhileInFrontAndLoggedIn() {
        agree()
        signedUp()
        val token = LoginActivity.getUserToken(app)!!
        val main = launchToMain()
        TestSupport.awaitMain { backend.heartbeatCount(token) == 2 } // onCreate and onResume each send one at once
        // Two minutes of looper time fire the repeating heartbeat, giving counts 2, 3 and 4 after
        // 0, 2 and 4 minutes.
        idle(120_000)
        TestSupport.awaitMain { backend.heartbeatCount(token) == 3 }
        idle(120_000)
        TestSupport.awaitMain { backend.heartbeatCount(token) == 4 }

        // Four paused minutes would be two ticks in front, yet none is sent; resume sends one at
        // once, making 5.
        main.pause()
        idle(240_000)
        main.resume()
        assertEquals(5, settledHeartbeats(token, 5)) // only the one sent on resume

        // Logged out while still resumed, four more minutes send nothing, so the count stays 5.
        LoginActivity.logout(app)
        idle(240_000)
        assertEquals(5, settledHeartbeats(token, 5))
    }

    // ---------- rules ----------

    @Test
    fun registerFormRefusesEmptyFieldsMismatchAndMissingConsentBeforeAnyCall() {
        // Built directly, with no agreement flag or login; the form checks run before any request.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phone = newPhone()
        // Each case is a phone, password and confirmation with its expected toast; an empty phone
        // and an empty password share one message.
        for ((form, message) in listOf(
            listOf("", PASSWORD, PASSWORD) to "请输入手机号和密码",
            listOf(phone, "", "") to "请输入手机号和密码",
            listOf(phone, PASSWORD, "other-password") to "两次输入的密码不一致",
        )) {
            login.register(form[0], form[1], form[2])
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // The progress view staying hidden shows that no request started.
            assertEquals(View.GONE, login.findViewById<View>(R.id.registerProgress).visibility)
        }
        // Valid fields, but the consent box is unchecked.
        login.register(phone, agree = false)
        assertEquals("请先阅读并同意《用户协议》和《隐私政策》", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        // None of them reached the server: the phone is still free to register. The answer's membership
        // replaces what was stored before.
        LoginActivity.updateMembershipInfo(app, true, FUTURE, true, FUTURE)
        // Had any earlier attempt reached the server, the phone would be taken and this register
        // would not finish.
        login.register(phone)
        TestSupport.awaitMain { login.isFinishing }
        assertMembership(false, null, false, null)
    }

    @Test
    fun membershipStoredByLoginActivityIsReadByVipHelper() {
        fun store(vip: Boolean, vipDate: String?, trial: Boolean, trialDate: String?) =
            LoginActivity.updateMembershipInfo(app, vip, vipDate, trial, trialDate)

        // VIP until FUTURE counts as valid VIP, with no trial.
        store(true, FUTURE, false, null)
        assertTrue(VipHelper.hasValidVip(app))
        assertFalse(VipHelper.hasActiveTrial(app))
        // A VIP flag with a PAST date is expired and counts as neither VIP nor trial.
        store(true, PAST, false, null)
        assertTrue(VipHelper.isVipExpired(app))
        assertFalse(VipHelper.hasVipOrTrial(app))
        // Without VIP the stored expiry is null; an unexpired trial alone satisfies hasVipOrTrial.
        store(false, null, true, FUTURE)
        assertNull(LoginActivity.getVipExpireDate(app))
        assertFalse(VipHelper.hasValidVip(app))
        assertTrue(VipHelper.hasActiveTrial(app))
        assertTrue(VipHelper.hasVipOrTrial(app))
        // An expired trial with no VIP leaves nothing active.
        store(false, null, true, PAST)
        assertFalse(VipHelper.hasActiveTrial(app))
        assertFalse(VipHelper.hasVipOrTrial(app))
    }

    // ---------- helpers ----------

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Sets the flag that makes launches skip the agreement dialog; commit writes synchronously
     * before the next step.
     */
    private fun agree() = app.getSharedPreferences("app_prefs", 0).edit().putBoolean("agreed_to_terms_v2", true).commit()

    private fun agreedFlag() = app.getSharedPreferences("app_prefs", 0).getBoolean("agreed_to_terms_v2", false)

    /** The clickable spans of [view], in text order; they must be exactly 《用户协议》 and 《隐私政策》. */
    private fun links(view: TextView): List<ClickableSpan> {
        // The cast fails if the view's text carries no spans.
        val text = view.text as Spanned
        // Sorted by start offset so the user agreement link comes first.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("《用户协议》", "《隐私政策》"), spans.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        return spans
    }

    private fun asset(name: String) = app.assets.open(name).bufferedReader().use { it.readText() }

    /**
     * Takes the last eight digits of nanoTime: 12345678901234 gives 78901234 and so 13978901234,
     * and a remainder of 5 pads to 13900000005.
     */
    private fun newPhone() = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    private fun assertMembership(vip: Boolean, vipDate: String?, trial: Boolean, trialDate: String?) {
        assertEquals(listOf(vip, vipDate, trial, trialDate), listOf(LoginActivity.isUserVip(app), LoginActivity.getVipExpireDate(app),
            LoginActivity.isTrialActive(app), LoginActivity.getTrialExpireDate(app)))
    }

    /**
     * nextStartedActivity pops the intent, so each one is checked once; a null intent fails the
     * class check.
     */
    private fun nextIntent(from: Activity, cls: Class<*>): Intent =
        shadowOf(from).nextStartedActivity.also { assertEquals(cls.name, it?.component?.className) }

    private fun <T : Activity> startNext(from: Activity, cls: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(cls, nextIntent(from, cls)).setup()

    /** When the splash began: at creation, or on 同意. */
    private var splashFrom = 0L

    /** The app's start. Started intents are one stack for all activities, so older ones are dropped first. */
    private fun launchWelcome(): WelcomeActivity {
        // Drains older intents; Unit is only the empty loop body.
        while (shadowOf(app).nextStartedActivity != null) Unit
        splashFrom = SystemClock.uptimeMillis()
        return Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
    }

    /** Nothing opens before the 2 s splash is over; then the MainActivity intent, once any refresh has answered. */
    private fun afterSplash(welcome: WelcomeActivity): Intent {
        // Idles to one millisecond before the two seconds: with splashFrom 100 and now 150 it
        // idles 1949 ms to 2099, and idle(1) then reaches 2100.
        idle(splashFrom + 1_999 - SystemClock.uptimeMillis())
        assertNull("splash still showing", shadowOf(welcome).peekNextStartedActivity())
        idle(1)
        // Any profile refresh answers on an OkHttp thread, so awaitMain waits for the start
        // instead of a fixed idle.
        TestSupport.awaitMain { shadowOf(welcome).peekNextStartedActivity() != null }
        return nextIntent(welcome, MainActivity::class.java)
    }

    private fun launchToMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, afterSplash(launchWelcome())).setup()

    private fun fragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun userName(main: MainActivity) = fragment(main)!!.requireView().findViewById<TextView>(R.id.userName).text.toString()

    /** Logged out, a protection tab's start button asks for login; 去登录 opens LoginActivity. */
    private fun loginFromTab(main: ActivityController<MainActivity>, tabId: Int): ActivityController<LoginActivity> {
        main.get().tap(tabId)
        // Logged out, the start button opens the 需要登录 dialog instead of starting protection.
        fragment(main.get())!!.requireView().findViewById<View>(R.id.btnStartProtection).performClick()
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("需要登录", prompt.findViewById<TextView>(R.id.dialogTitle).text.toString())
        prompt.findViewById<View>(R.id.btnPositive).performClick()
        return startNext(main.get(), LoginActivity::class.java)
    }

    private fun backToMain(main: ActivityController<MainActivity>, login: Activity, tab: String) {
        val intent = nextIntent(login, MainActivity::class.java)
        assertEquals(tab, intent.getStringExtra("redirect_tab"))
        // With CLEAR_TOP the intent reaches the running MainActivity through newIntent, and idle
        // lets it switch tabs.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        main.newIntent(intent)
        idle()
    }

    /** A new account registered through LoginActivity's register tab; leaves it logged in. */
    private fun signedUp(): String {
        val phone = newPhone()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Uses PASSWORD and a checked consent box by default.
        login.register(phone)
        TestSupport.awaitMain { login.isFinishing }
        return phone
    }

    private fun Activity.tap(id: Int) {
        // Every tap idles the main looper, so work the click posts runs before the next step.
        findViewById<View>(id).performClick()
        idle()
    }

    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }

    /**
     * confirm defaults to password, so only the mismatch case passes it.
     */
    private fun LoginActivity.register(phone: String, password: String = PASSWORD, confirm: String = password, agree: Boolean = true) {
        tap(R.id.tabRegister)
        findViewById<CheckBox>(R.id.agreeCheckBox).isChecked = agree
        fill(R.id.registerPhoneInput to phone, R.id.registerPasswordInput to password, R.id.registerConfirmPasswordInput to confirm)
        tap(R.id.registerButton)
    }

    private fun LoginActivity.logIn(phone: String, password: String) {
        tap(R.id.tabLogin)
        fill(R.id.loginPhoneInput to phone, R.id.loginPasswordInput to password)
        tap(R.id.loginButton)
    }

    /** Waits for [atLeast] heartbeats, then until none has arrived for 300 ms; returns the count. */
    private fun settledHeartbeats(token: String, atLeast: Int): Int {
        TestSupport.awaitMain { backend.heartbeatCount(token) >= atLeast }
        var last = -1
        var since = System.currentTimeMillis()
        // Idles and polls every 20 ms until 300 ms pass with no change: counts 5, 5, 5 return 5,
        // while a sixth arriving at 200 ms restarts the window.
        while (System.currentTimeMillis() - since < 300) {
            idle()
            val now = backend.heartbeatCount(token)
            if (now != last) { last = now; since = System.currentTimeMillis() }
            Thread.sleep(20)
        }
        return last
    }

    private companion object {
        const val PASSWORD = "secret-123"
        /**
         * FUTURE and PAST use different timestamp formats, and the VipHelper checks above must
         * read both.
         */
        const val FUTURE = "2099-12-31T23:59:59.123456Z"
        const val PAST = "2000-01-01 00:00:00"
    }
}
