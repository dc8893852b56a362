/*
 * Drives the membership screens under Robolectric against the backend that TestSupport selects.
 * MembershipFlows signs in by registering a fresh phone account and writing its token to
 * user_prefs. It then starts MainActivity, waits for its resume refresh, and follows clicks by
 * draining Robolectric's started-intent queue. MembershipTest builds on these helpers to check
 * VipActivity's prices, selection drawables, agreement gate and member states, the price cache,
 * Alipay and WeChat order creation, the main screen's expiry reminders and VipHelper's date rules.
 * Each test picks its server (useBackend or a refused URL) before it starts any activity that
 * loads data.
 */
package com.OBRENEX.YSD.PDB

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.utils.VipHelper
import com.OBRENEX.YSD.PDB.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** What MembershipTest and ScreensTest share: signing in on the stand-in, starting MainActivity, following clicks. */
abstract class MembershipFlows {
    /**
     * A getter, so each read returns the application of the test now running rather than one
     * captured earlier.
     */
    val app get() = RuntimeEnvironment.getApplication()
    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * Runs the main looper's queued tasks; handlers that post work only take effect after this.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Registers a fresh account on the stand-in in use and keeps its session as the login screen does. */
    fun signIn(): String {
        // Keeps the last nine digits of nanoTime, zero-padded. For example, 1234567890123 % 1e9 =
        // 567890123 gives 17567890123, so each test registers a different 11-digit number.
        val phone = "17" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        var auth: ApiService.AuthResponse? = null
        // The error argument is ignored; if registration fails, auth stays null and the condition
        // below never holds.
        ApiService.register(phone, "pw123456") { r, _ -> auth = r }
        TestSupport.awaitMain { auth != null }
        // commit writes synchronously, so LoginActivity.getUserToken sees the token as soon as the
        // next call reads it.
        prefs("user_prefs").edit().putString("user_token", auth!!.token).putString("user_phone", phone).commit()
        return auth!!.token
    }

    /** Starts MainActivity; when signed in, waits until its resume refresh from the stand-in has stored the membership. */
    fun startMain(): MainActivity = startMainController().get()

    fun startMainController(): ActivityController<MainActivity> {
        val signedIn = LoginActivity.getUserToken(app) != null
        // The pending marker goes in before setup; its removal below is the sign that the resume
        // refresh has stored fresh membership, not values left from earlier.
        if (signedIn) prefs("user_prefs").edit().putString("trial_expire_date", "pending").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (signedIn) TestSupport.awaitMain { !prefs("user_prefs").contains("trial_expire_date") }
        return controller
    }

    /** The last activity intent started so far (earlier ones are dropped). */
    fun lastStarted(): Intent? {
        var last: Intent? = null
        // nextStartedActivity hands out each started intent once and then null, so the loop keeps
        // the last one and leaves the queue empty for later calls.
        while (true) last = shadowOf(app).nextStartedActivity ?: return last
    }

    /** Clicks [id] in [from] and starts the activity the click asked for. */
    fun <T : Activity> open(from: Activity, id: Int, type: Class<T>): T {
        // Empties the queue first so the intent read after the click is the one this click
        // started.
        lastStarted()
        from.findViewById<View>(id).performClick()
        idle()
        val intent = lastStarted()!!
        assertEquals(type.name, intent.component?.className)
        // Builds the target with the captured intent so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Depth-first list of every TextView's text under v; views that are neither TextView nor
     * ViewGroup add nothing.
     */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * First TextView in depth-first order whose whole text equals label, or null; partial matches
     * do not count.
     */
    fun find(v: View, label: String): View? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
        else -> null
    }

    /**
     * Throws through !! when no dialog has been shown yet.
     */
    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()!!
    fun dialogTexts(d: Dialog = latestDialog()) = texts(d.window!!.decorView)
    /**
     * Runs the looper after the click so anything the button starts, such as an activity, has
     * happened before the caller checks.
     */
    fun clickInDialog(label: String, d: Dialog = latestDialog()) { find(d.window!!.decorView, label)!!.performClick(); idle() }

    /**
     * The last two arguments carry the trial flag and end date; they are cleared here, so only
     * membership is set.
     */
    fun setMembership(isVip: Boolean, expire: String?) =
        LoginActivity.updateMembershipInfo(app, isVip, expire, false, null)

    /**
     * Local time without a zone, now plus h hours; for example, h = -1 gives an hour ago and 24 *
     * 30 gives thirty days ahead.
     */
    fun inHours(h: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() + h * 3_600_000))

    /** Waits until the app's OkHttp client has no call queued or running (callbacks included). */
    fun awaitNetworkIdle() {
        // Reads ApiService's private client field by reflection, so renaming that field breaks
        // this helper.
        val field = ApiService::class.java.getDeclaredField("client").apply { isAccessible = true }
        val dispatcher = (field.get(ApiService) as okhttp3.OkHttpClient).dispatcher
        // Both counts must be zero: a queued call has not started, and a running one still owes
        // its callback.
        TestSupport.awaitMain { dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0 }
    }

    /**
     * Binds port 0 to get a free port and closes it at once, so connections to this URL are
     * refused unless something else takes the port.
     */
    fun deadServerUrl(): String = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * Resource id the background drawable was inflated from, used to tell selected from unselected
     * options.
     */
    fun resId(v: View) = shadowOf(v.background).createdFromResId
}

/**
 * Every test that calls signIn gets its own account, so that token's order list holds only that
 * test's orders.
 */
@RunWith(RobolectricTestRunner::class)
class MembershipTest : MembershipFlows() {

    /**
     * The membership button is reached from the wode tab, so that tab is selected first.
     */
    private fun openVip(main: MainActivity): VipActivity {
        main.findViewById<View>(R.id.tab_wode).performClick()
        idle()
        return open(main, R.id.btnOpenVip, VipActivity::class.java)
    }

    /**
     * Waits on the main looper until the list for this token arrives.
     */
    private fun orders(token: String): List<ApiService.OrderInfo> {
        var list: ApiService.OrderListResponse? = null
        ApiService.listUserOrders(token) { list = it }
        TestSupport.awaitMain { list != null }
        return list!!.orders
    }

    /**
     * Chooses the payment method, clicks the agreement box once from its unchecked start so pay is
     * enabled, then presses pay.
     */
    private fun VipActivity.pay(method: Int) {
        findViewById<View>(method).performClick()
        findViewById<View>(R.id.cbAgreeVip).performClick()
        findViewById<View>(R.id.btnPay).performClick()
    }

    @Test
    fun vipScreen_pricesSelectionAgreementAndMembershipStates() {
        TestSupport.useBackend()
        signIn()
        val main = startMain()
        val vip = openVip(main)
        val monthly = vip.findViewById<TextView>(R.id.priceMonthly)
        // Waits for the server's monthly price to replace the initial text; the later checks rely
        // on server values.
        TestSupport.awaitMain { monthly.text == "¥18.0" }
        assertEquals("¥298.0", vip.findViewById<TextView>(R.id.priceLifetime).text.toString())
        assertEquals("立即开通", vip.findViewById<TextView>(R.id.btnPay).text.toString())

        // Yearly takes the selected background, monthly loses it, and WeChat is the payment method
        // already selected.
        vip.findViewById<View>(R.id.packageYearly).performClick()
        assertEquals(R.drawable.vip_package_selected, resId(vip.findViewById(R.id.packageYearly)))
        assertEquals(R.drawable.vip_package_bg, resId(vip.findViewById(R.id.packageMonthly)))
        assertEquals(R.drawable.payment_option_selected, resId(vip.findViewById(R.id.wechatOption)))
        vip.findViewById<View>(R.id.alipayOption).performClick()
        assertEquals(R.drawable.payment_option_selected, resId(vip.findViewById(R.id.alipayOption)))
        assertEquals(R.drawable.payment_option_bg, resId(vip.findViewById(R.id.wechatOption)))

        // Without the agreement the button is disabled and a click only explains why.
        val btnPay = vip.findViewById<TextView>(R.id.btnPay)
        assertFalse(btnPay.isEnabled)
        btnPay.performClick()
        assertEquals("请先阅读并勾选同意《会员服务协议》", ShadowToast.getTextOfLatestToast())
        vip.findViewById<View>(R.id.cbAgreeVip).performClick()
        assertTrue(btnPay.isEnabled)

        val link = vip.findViewById<TextView>(R.id.tvVipAgreement)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val agreement = lastStarted()!!
        assertEquals(AgreementActivity::class.java.name, agreement.component?.className)
        assertEquals("vip_agreement", agreement.getStringExtra("agreement_type"))

        // A member with an expiry may renew; a permanent member sees no plans, payment methods or pay area.
        setMembership(true, inHours(24 * 30))
        val renew = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        assertEquals("续费", renew.findViewById<TextView>(R.id.btnPay).text.toString())
        assertTrue(renew.findViewById<View>(R.id.wechatOption).isShown && renew.findViewById<View>(R.id.alipayOption).isShown)
        // isVip with a null expiry is the permanent case checked below.
        setMembership(true, null)
        val lifetime = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        assertEquals(View.GONE, lifetime.findViewById<View>(R.id.bottomPaymentArea).visibility)
        assertFalse(lifetime.findViewById<View>(R.id.packageContainer).isShown)
        assertFalse(lifetime.findViewById<View>(R.id.wechatOption).isShown)
        assertFalse(lifetime.findViewById<View>(R.id.alipayOption).isShown)
        assertEquals("永久会员", lifetime.findViewById<TextView>(R.id.vipTitleText).text.toString())

        // Signed out, paying asks to log in first.
        LoginActivity.logout(app)
        val loggedOut = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        loggedOut.findViewById<View>(R.id.cbAgreeVip).performClick()
        loggedOut.findViewById<View>(R.id.btnPay).performClick()
        idle()
        assertTrue(dialogTexts().contains("需要登录"))
        clickInDialog("去登录")
        val login = lastStarted()!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // redirect_tab carries WODE to the login screen.
        assertEquals("WODE", login.getStringExtra("redirect_tab"))
    }

    @Test
    fun vipPriceCache_showsCachedPricesUntilTheServerAnswers() {
        // Seeds only the monthly price, with a timestamp of 1 ms; the offline screen still shows
        // it, so an old cache entry is not hidden.
        prefs("vip_price_cache").edit().putString("monthly_price", "9.9").putLong("cache_timestamp", 1L).commit()
        // Server unreachable: the cached price stays, the others keep the layout's placeholder.
        ApiService.BASE_URL = deadServerUrl()
        val offline = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        idle()
        assertEquals("¥9.9", offline.findViewById<TextView>(R.id.priceMonthly).text.toString())
        assertEquals("¥--", offline.findViewById<TextView>(R.id.priceYearly).text.toString())

        TestSupport.useBackend()
        val online = Robolectric.buildActivity(VipActivity::class.java).setup().get()
        TestSupport.awaitMain { online.findViewById<TextView>(R.id.priceYearly).text == "¥128.0" }
        assertEquals("¥18.0", online.findViewById<TextView>(R.id.priceMonthly).text.toString())
        // After the server answers, its values replace the seeded 9.9 in vip_price_cache, names
        // included.
        assertEquals("18.0", prefs("vip_price_cache").getString("monthly_price", null))
        assertEquals("年度会员", prefs("vip_price_cache").getString("yearly_name", null))
    }

    @Test
    fun alipayPurchase_isVerifiedByTheServerAndStaysUnpaid() {
        TestSupport.useBackend()
        val token = signIn()
        val vip = openVip(startMain())
        vip.findViewById<View>(R.id.packageQuarterly).performClick()
        vip.pay(R.id.alipayOption)

        // The ?.let makes a missing dialog count as not yet, so the wait continues until the
        // verification-failed dialog appears.
        TestSupport.awaitMain { ShadowDialog.getLatestDialog()?.let { "支付验证失败" in dialogTexts(it) } == true }
        assertTrue(dialogTexts().contains("订单未支付：测试服务器不处理真实支付"))
        // single(): the fresh account holds exactly the quarterly Alipay order just created.
        val order = orders(token).single()
        assertEquals("alipay", order.pay_method)
        assertEquals("quarterly", order.plan_type)
        assertEquals(order.order_id, vip.currentOrderId)
        // The order is known to the activity, but membership stays off because the server reports
        // it unpaid.
        assertFalse(LoginActivity.isUserVip(app))
        assertFalse(VipHelper.hasVipOrTrial(app))
    }

    @Test
    fun wechatPurchase_createsTheOrderAndHandlesWeChatAnswers() {
        TestSupport.useBackend()
        val token = signIn()
        val vip = openVip(startMain())
        vip.findViewById<View>(R.id.packageLifetime).performClick()
        vip.pay(R.id.wechatOption)
        // currentOrderId is set once the server has created the order.
        TestSupport.awaitMain { vip.currentOrderId != null }
        val order = orders(token).single()
        assertEquals("wechat", order.pay_method)
        assertEquals("lifetime", order.plan_type)
        assertEquals(order.order_id, vip.currentOrderId)
        assertFalse(ShadowDialog.getLatestDialog()!!.isShowing) // the progress dialog is gone, no error shown
        // The OpenSDK got the request for the server's app id and, without the WeChat app, did not send it.
        val sdkLog = ShadowLog.getLogs().filter { it.tag.startsWith("MicroMsg") }.map { it.msg }
        assertTrue(sdkLog.toString(), sdkLog.any { it.startsWith("createWXAPI, appId = WECHAT_APP_ID_PLACEHOLDER") })
        assertTrue(sdkLog.toString(), sdkLog.any { it.startsWith("sendReq failed") })

        // WeChat answers success: the app asks the server for a paid order, finds none, stores nothing.
        lastStarted()
        val success = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // errCode 0 is success; the loop below covers -2 (cancel) and -1 (error), each of which
        // shows its toast and finishes the entry activity.
        success.onResp(PayResp().apply { errCode = 0 })
        assertEquals("微信支付成功", ShadowToast.getTextOfLatestToast())
        // Waits for the paid-order query and its callback before checking that nothing was started
        // and membership is still off.
        awaitNetworkIdle()
        assertTrue(success.isFinishing)
        assertNull(lastStarted())
        assertFalse(LoginActivity.isUserVip(app))

        for ((code, toast) in listOf(-2 to "已取消微信支付", -1 to "微信支付失败：系统错误或签名/参数异常")) {
            val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            entry.onResp(PayResp().apply { errCode = code })
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertTrue(entry.isFinishing)
        }
    }

    @Test
    fun vipReminders_onMainScreenOpenVipActivity() {
        TestSupport.useBackend()
        signIn()
        // One controller is reused; recreate runs the lifecycle again, so each pass shows the
        // reminder for the membership just set.
        val controller = startMainController()

        // 50 hours ahead should warn of expiry; 1 and 30 hours ago should both report it expired.
        for ((expire, title) in listOf(inHours(50) to "VIP即将到期", inHours(-1) to "VIP已过期", inHours(-30) to "VIP已过期")) {
            setMembership(true, expire)
            // Re-marks pending before each recreate so the wait at the end of the loop detects
            // this pass's refresh, not the previous one.
            prefs("user_prefs").edit().putString("trial_expire_date", "pending").commit()
            controller.recreate()
            val reminder = latestDialog()
            assertTrue("$expire: ${dialogTexts(reminder)}", reminder.isShowing && title in dialogTexts(reminder))
            // Drains intents so the check after the click reads the reminder's own intent.
            lastStarted()
            clickInDialog("立即续费", reminder)
            assertEquals(VipActivity::class.java.name, lastStarted()?.component?.className)
            TestSupport.awaitMain { !prefs("user_prefs").contains("trial_expire_date") }
        }
    }

    @Test
    fun vipHelper_validityAndRemainingDays() {
        // A future date with isVip false is still not valid, so the flag counts as well as the
        // date.
        setMembership(false, inHours(48))
        assertFalse(VipHelper.hasValidVip(app))
        setMembership(true, null)
        assertTrue(VipHelper.hasValidVip(app))
        // A permanent member reports -1 remaining days.
        assertEquals(-1, VipHelper.getVipRemainingDays(app))
        // A space in place of T still parses; just under 60 hours is 2.5 days, reported as 2, so
        // partial days are dropped.
        setMembership(true, inHours(60).replace('T', ' '))
        assertTrue(VipHelper.hasValidVip(app))
        assertEquals(2, VipHelper.getVipRemainingDays(app))
        // Fractional seconds with a Z suffix are accepted; just under 240 hours counts as 9 days.
        setMembership(true, inHours(24 * 10) + ".493261Z")
        assertEquals(9, VipHelper.getVipRemainingDays(app))
        // One hour past expiry, with no trial set: expired, not valid, and not VIP-or-trial
        // either.
        setMembership(true, inHours(-1))
        assertTrue(VipHelper.isVipExpired(app))
        assertFalse(VipHelper.hasValidVip(app))
        assertFalse(VipHelper.hasVipOrTrial(app))

        // A trial without an end date counts as active; an ended one does not.
        LoginActivity.updateMembershipInfo(app, false, null, true, null)
        assertTrue(VipHelper.hasVipOrTrial(app))
        LoginActivity.updateMembershipInfo(app, false, null, true, inHours(-1))
        assertFalse(VipHelper.hasActiveTrial(app))
    }
}
