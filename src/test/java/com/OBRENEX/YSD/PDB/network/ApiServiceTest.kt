/*
 * Exercises the app's network client end to end against an in-memory HTTP backend started once for
 * the whole class, checking both the parsed answers and the error texts that reach callers. Async
 * calls are turned into plain return values by await and await2, which block on a latch until the
 * callback fires on an OkHttp thread. Because every test shares one backend, each test makes its
 * own users, phone numbers and WeChat codes so that earlier data cannot clash. Each test first
 * points the global ApiService.BASE_URL at that backend.
 */
package com.OBRENEX.YSD.PDB.network

import com.OBRENEX.YSD.PDB.UserReview
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stub.backend.BackendServer

/**
 * ApiService (and the feedback Retrofit API) against the server stand-in, through the app's own
 * callback classes. Plain JUnit: no Android class is touched; callbacks arrive on OkHttp threads.
 */
class ApiServiceTest {

    companion object {
        /**
         * One backend serves every test in the class, so users, orders, reviews and feedback pile
         * up across tests.
         */
        private lateinit var backend: BackendServer

        @BeforeClass @JvmStatic fun startBackend() { backend = BackendServer.start() }

        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    /**
     * Reset before every test because errorPaths reassigns the global BASE_URL to dead or
     * HTML-only servers.
     */
    @Before fun pointAtBackend() { ApiService.BASE_URL = backend.baseUrl() }

    /** Runs an async call and waits for its one-argument callback. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // The latch blocks the test thread until the callback runs; the one-slot array carries the
        // value across threads.
        val latch = CountDownLatch(1)
        val box = arrayOfNulls<Any?>(1)
        call { box[0] = it; latch.countDown() }
        // A callback that never fires fails after 20 seconds instead of hanging the build.
        assertTrue("callback not called", latch.await(20, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST") return box[0] as T
    }

    /** Runs an async call and waits for its (value, error) callback. */
    private fun <T> await2(call: ((T?, String?) -> Unit) -> Unit): Pair<T?, String?> =
        await { done -> call { v, e -> done(v to e) } }

    /**
     * Makes a mostly unique 11-digit number: a nanoTime remainder of 56789012 gives "13956789012";
     * padStart keeps short remainders at eight digits.
     */
    private fun phone() = "139" + (System.nanoTime() % 100_000_000).toString().padStart(8, '0')

    private fun register(phone: String = phone(), password: String = "pw123456"): ApiService.AuthResponse =
        await2<ApiService.AuthResponse> { ApiService.register(phone, password, it) }.first!!

    /**
     * Passes when block throws an exception whose message starts with expected; a null message
     * fails at the !!.
     */
    private fun assertThrows(expected: String, block: () -> Unit) {
        try {
            block()
            // fail throws an AssertionError, which is not an Exception, so the catch below cannot
            // swallow it.
            fail("no exception")
        } catch (e: Exception) {
            assertTrue(e.message, e.message!!.startsWith(expected))
        }
    }

    @Test
    fun signIn_registerLoginAndWechat_withDetailRefusals() {
        val phone = phone()
        val (reg, regErr) = await2<ApiService.AuthResponse> { ApiService.register(phone, "secret1", it) }
        assertNull(regErr)
        reg!!
        assertTrue(reg.token.isNotEmpty())
        assertFalse(reg.is_vip); assertFalse(reg.trial_active)
        assertNull(reg.vip_expire_date); assertNull(reg.trial_expire_date)

        // Logging in with the just-registered phone must give back the same user_id.
        val (login, _) = await2<ApiService.AuthResponse> { ApiService.login(phone, "secret1", it) }
        assertEquals(reg.user_id, login!!.user_id)
        assertNotEquals("each login gets a fresh token", reg.token, login.token)

        // {"detail"} refusals reach the callback as the error text.
        assertEquals(null to "该手机号已注册，请直接登录",
            await2<ApiService.AuthResponse> { ApiService.register(phone, "other", it) })
        assertEquals(null to "密码错误", await2<ApiService.AuthResponse> { ApiService.login(phone, "wrong", it) })
        assertEquals(null to "账号不存在，请先注册",
            await2<ApiService.AuthResponse> { ApiService.login(phone(), "secret1", it) })

        // WeChat: a code's user is created once and found again; another code is another user.
        val code = "wxcode-" + System.nanoTime()
        // The nanoTime suffix keeps the code unused by earlier runs against the shared backend.
        val wx1 = await2<ApiService.AuthResponse> { ApiService.wechatLogin(code, callback = it) }.first!!
        val wx2 = await2<ApiService.AuthResponse> { ApiService.wechatLogin(code, callback = it) }.first!!
        val wx3 = await2<ApiService.AuthResponse> { ApiService.wechatLogin(code + "x", callback = it) }.first!!
        assertEquals(wx1.user_id, wx2.user_id)
        assertNotEquals(wx1.token, wx2.token)
        assertNotEquals(wx1.user_id, wx3.user_id)
        assertNotNull(wx1.wechat_id); assertNotNull(wx1.nickname)
        assertFalse(wx1.is_vip)
        // The backend trims the code, so a blank code counts as missing and is refused with 400.
        assertEquals(null to "缺少微信授权码", await2<ApiService.AuthResponse> { ApiService.wechatLogin(" ", callback = it) })
    }

    @Test
    fun profileAndConfig_unpaidProfile_unknownTokenRefused() {
        val phone = phone()
        val user = register(phone)
        val (profile, err) = await2<ApiService.UserProfileResponse> { ApiService.getUserProfile(user.token, it) }
        assertNull(err)
        // The backend echoes the phone as account when no account is bound, and never reports VIP
        // or trial.
        assertEquals(ApiService.UserProfileResponse(user.user_id, null, phone, null, false, null, false, null), profile)

        assertEquals(ApiService.AppConfig(show_trial_status = true, allow_username_login = true) to null,
            await2<ApiService.AppConfig> { ApiService.getAppConfig(it) })
        // The one-argument overload delegates to the same call.
        assertEquals(true, await<ApiService.AppConfig?> { ApiService.getAppConfig(it) }!!.allow_username_login)

        // An unknown token: 401 with detail, through the inline callback and the sync functions.
        assertEquals(null to "登录已失效，请重新登录",
            await2<ApiService.UserProfileResponse> { ApiService.getUserProfile("st_unknown", it) })
        assertThrows("登录已失效") { ApiService.createAlipayOrder("st_unknown", "monthly") }
        // On refusal the order-list callback gets null rather than an error text.
        assertNull(await<ApiService.OrderListResponse?> { ApiService.listUserOrders("st_unknown", it) })
    }

    @Test
    fun plansAndOrders_alwaysUnpaid() {
        val token = register().token
        val plans = ApiService.getVipPlans()
        // The expected key order is the insertion order of the backend's plan table.
        assertEquals(listOf("monthly", "quarterly", "yearly", "lifetime"), plans.keys.toList())
        assertTrue(plans.values.all { it.name.isNotEmpty() && it.price > 0 })
        // The token-taking async overload must give the same map as the synchronous call.
        assertEquals(plans, await<Map<String, ApiService.VipPlan>?> { ApiService.getVipPlans(token, it) })

        val ali = ApiService.createAlipayOrder(token, "yearly")
        // The backend's order string embeds out_trade_no=<order id>.
        assertTrue(ali.orderString.contains(ali.orderId))
        assertEquals(ApiService.PlanInfo(plans["yearly"]!!.name, plans["yearly"]!!.price), ali.plan_info)
        val aliAsync = await<ApiService.CreateOrderResponse?> { ApiService.createAlipayOrder(token, "monthly", it) }!!
        val wx = ApiService.createWeChatOrder(token, "quarterly")
        assertNotNull(wx.orderId); assertNotNull(wx.appId); assertNotNull(wx.partnerId); assertNotNull(wx.prepayId)
        assertNotNull(wx.packageValue); assertNotNull(wx.nonceStr); assertNotNull(wx.timeStamp); assertNotNull(wx.sign)
        val wxAsync = await<ApiService.WechatOrderResponse?> { ApiService.createWeChatOrder(token, "lifetime", it) }!!
        val mock = ApiService.createMockOrder(token, "monthly")
        // An unknown plan type gives 400 "无效的套餐类型: weekly"; only the prefix is checked.
        assertThrows("无效的套餐类型") { ApiService.createAlipayOrder(token, "weekly") }

        // Verification never succeeds, whatever the SDK said.
        val verified = ApiService.verifyPayment(token, ali.orderId, mapOf("resultStatus" to "9000"))
        assertFalse(verified.success); assertFalse(verified.is_vip)
        assertEquals("订单未支付：测试服务器不处理真实支付", verified.message)
        // The async form sends out_trade_no as the order id: a known order gets the same answer.
        val verifiedAsync = await<ApiService.VerifyPaymentResponse?> {
            ApiService.verifyAlipayPayment(token, mapOf("resultStatus" to "9000", "out_trade_no" to mock.orderId), it)
        }!!
        // Both orders belong to this user, so both get the "known order" message and compare
        // equal.
        assertEquals(verified, verifiedAsync)
        // An order id the backend never issued is still answered with success=false.
        assertFalse(ApiService.verifyPayment(token, "MOCK_1", mapOf("resultStatus" to "9000")).success)

        // The user's orders, newest first, all unpaid; so no latest paid order.
        val list = await<ApiService.OrderListResponse?> { ApiService.listUserOrders(token, it) }!!
        // The backend inserts each order at the front, so the list runs from the last created
        // (mock) back to the first (ali).
        assertEquals(listOf(mock.orderId, wxAsync.orderId, wx.orderId, aliAsync.orderId, ali.orderId), list.orders.map { it.order_id })
        assertEquals(5, list.total)
        assertTrue(list.orders.all { it.status == "unpaid" && it.paid_at == null })
        // The oldest order is the yearly Alipay one, so its amount must match the yearly price
        // exactly (delta 0.0).
        assertEquals(plans["yearly"]!!.price, list.orders.last().amount, 0.0)
        assertNull(await<ApiService.OrderInfo?> { ApiService.getLatestPaidOrder(token, it) })
        // A fresh user sees none of the other users' orders.
        assertEquals(0, await<ApiService.OrderListResponse?> { ApiService.listUserOrders(register().token, it) }!!.total)
    }

    @Test
    fun reviews_storedAndListedNewestFirst() {
        val phone = phone()
        val token = register(phone).token
        // Other tests may already have stored reviews, so only the growth of total is checked.
        val before = await2<ApiService.ReviewListResponse> { ApiService.getReviews(1, 1, it) }.first!!.total
        for (i in 1..3) {
            // Ratings i+2 give 3, 4 and 5, all inside the accepted 1-5 range.
            val (sent, err) = await2<ApiService.ReviewSubmitResponse> { ApiService.submitReview(token, i + 2, "评价$i", it) }
            assertNull(err); assertTrue(sent!!.success); assertNotNull(sent.review_id)
        }
        val page1 = await2<ApiService.ReviewListResponse> { ApiService.getReviews(1, 2, it) }.first!!
        // Newest first with a page size of 2: the third and second reviews, with ratings 5 and 4.
        assertEquals(listOf("评价3" to 5, "评价2" to 4), page1.reviews.map { it.content to it.rating })
        assertEquals(before + 3, page1.total); assertEquals(1, page1.page); assertEquals(2, page1.page_size)
        // A phone-registered user has no nickname, so the review is shown under the phone number.
        assertEquals(phone, page1.reviews[0].user_name)
        val page2 = await2<ApiService.ReviewListResponse> { ApiService.getReviews(2, 2, it) }.first!!
        // Page 2 starts at index 2, which holds the first review submitted.
        assertEquals("评价1", page2.reviews[0].content)
        assertEquals(UserReview(0, phone, "评价3"), ApiService.getUserReviews().first())

        // 6 is outside 1-5 and is refused with 400 before anything is stored.
        assertEquals(null to "评分必须是1-5之间的整数",
            await2<ApiService.ReviewSubmitResponse> { ApiService.submitReview(token, 6, "x", it) })
        assertEquals(null to "登录已失效，请重新登录",
            await2<ApiService.ReviewSubmitResponse> { ApiService.submitReview("st_unknown", 5, "x", it) })
    }

    @Test
    fun feedback_multipartThroughTheFormsRetrofitApi() = runBlocking {
        val token = register().token
        // Built as FeedbackFormActivity.submitFeedback builds it (less its logging interceptor).
        val api = Retrofit.Builder().baseUrl(ApiService.BASE_URL).client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(FeedbackApi::class.java)
        // The first image holds a zero byte and 0xFF; the second wraps 0..255 repeatedly (200
        // becomes -56) across 3000 bytes.
        val bytes = listOf(byteArrayOf(1, 2, 3, 0, -1), ByteArray(3000) { it.toByte() })
        val parts = bytes.mapIndexed { i, b ->
            val file = File.createTempFile("upload_$i", ".jpg").apply { deleteOnExit(); writeBytes(b) }
            MultipartBody.Part.createFormData("images", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        }
        // CRLF and a "--boundary" inside the text check that the multipart body is not split on
        // them; the text has no outer whitespace, so the backend's trim leaves it unchanged.
        val text = "反馈内容：第一行\r\n第二行 --boundary"
        val response = api.submitFeedback("Bearer $token", "complaint".toRequestBody("text/plain".toMediaTypeOrNull()),
            text.toRequestBody("text/plain".toMediaTypeOrNull()), parts)
        assertTrue(response.isSuccessful)
        val body = response.body()!!
        assertTrue(body.success); assertTrue(body.message.isNotEmpty())
        // Feedback is stored newest first, so first() is the entry this test just sent.
        val stored = backend.feedback().first()
        assertEquals(body.feedback_id, stored.id)
        assertEquals("complaint", stored.type)
        assertEquals(text, stored.content)
        assertEquals(2, stored.imageCount())
        // Images must come back byte for byte and in the order they were sent.
        bytes.forEachIndexed { i, b -> assertArrayEquals(b, stored.images[i]) }
    }

    @Test
    fun heartbeatBindAndDeactivate() {
        val token = register().token
        assertTrue(await<Boolean> { ApiService.heartbeat(token, it) })
        assertTrue(await<Boolean> { ApiService.heartbeat(sessionToken = token, callback = it) })
        // The backend counts heartbeats per token, so the positional and the named call together
        // make 2.
        assertEquals(2, backend.heartbeatCount(token))
        assertFalse(await<Boolean> { ApiService.heartbeat("st_unknown", it) })

        // A nanoTime suffix keeps the account name unused by any earlier user.
        val account = "acct" + System.nanoTime()
        val (bound, err) = await2<ApiService.UserProfileResponse> { ApiService.bindPhone(token, account, "newpass", it) }
        assertNull(err)
        assertEquals(account, bound!!.account)
        // After binding, the account name and new password sign in as the same user.
        val byAccount = await2<ApiService.AuthResponse> { ApiService.login(account, "newpass", it) }.first!!
        assertEquals(bound.user_id, byAccount.user_id)
        // Another user cannot take that account.
        assertEquals(null to "该账号已被其他用户使用",
            await2<ApiService.UserProfileResponse> { ApiService.bindPhone(register().token, account, "p", it) })

        // Deactivation drops the user and every token mapped to it, which is why the token from
        // the later login stops working too.
        assertTrue(await<Boolean> { ApiService.deactivateAccount(token, it) })
        assertFalse("tokens of a removed user are refused", await<Boolean> { ApiService.heartbeat(byAccount.token, it) })
        assertEquals(null to "账号不存在，请先注册", await2<ApiService.AuthResponse> { ApiService.login(account, "newpass", it) })
        // The token is gone after deactivation, so a second attempt is refused with 401 and
        // reports false.
        assertFalse(await<Boolean> { ApiService.deactivateAccount(token, it) })
    }

    @Test
    fun errorPaths_unreachableServerAndUnparsableBody() {
        // A port that was bound and closed: nothing listens there.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        ApiService.BASE_URL = "http://127.0.0.1:$port"
        assertTrue(await2<ApiService.AuthResponse> { ApiService.login("1", "2", it) }.second!!.startsWith("网络错误: "))
        assertTrue(await2<ApiService.AppConfig> { ApiService.getAppConfig(it) }.second!!.startsWith("网络错误: "))
        assertFalse(await<Boolean> { ApiService.heartbeat("t", it) })
        assertNull(await<Map<String, ApiService.VipPlan>?> { ApiService.getVipPlans("t", it) })
        // The synchronous plan call reports a network failure by throwing rather than returning
        // null.
        assertThrows("网络错误: ") { ApiService.getVipPlans() }

        // A server that answers 200 with HTML, and 502 with HTML for registration.
        val html = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        html.createContext("/") { ex ->
            val out = "<html>oops</html>".toByteArray()
            // Only registration gets 502; every other path gets 200 with a body that is not JSON.
            ex.sendResponseHeaders(if (ex.requestURI.path == "/api/auth/register") 502 else 200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        html.start()
        try {
            ApiService.BASE_URL = "http://127.0.0.1:${html.address.port}"
            assertTrue(await2<ApiService.AuthResponse> { ApiService.login("1", "2", it) }.second!!.startsWith("解析错误: "))
            assertTrue(await2<ApiService.UserProfileResponse> { ApiService.getUserProfile("t", it) }.second!!.startsWith("解析错误: "))
            // On a parse failure the order-list callback again gets null rather than a text.
            assertNull(await<ApiService.OrderListResponse?> { ApiService.listUserOrders("t", it) })
            assertThrows("解析错误: ") { ApiService.createWeChatOrder("t", "monthly") }
            // A refusal without {"detail"} falls back to the callback's own text.
            assertEquals(null to "注册失败", await2<ApiService.AuthResponse> { ApiService.register("1", "2", it) })
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            html.stop(0)
        }
    }
}
