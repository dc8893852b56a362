/*
 * Wraps the app's HTTP API in one shared OkHttp client and Gson instance. Each call builds a
 * Request through url, get or post, which read BASE_URL at call time and add a Bearer header only
 * when a token is given; POST bodies are Gson-encoded JSON maps. Blocking calls go through
 * executeForBody and executeParsed, which turn network errors, non-2xx answers and unparsable
 * bodies into an Exception. Asynchronous calls go through enqueueParsed or a dedicated Callback
 * class and report on OkHttp's threads. The data classes are Gson targets whose property names are
 * the JSON keys.
 */
package com.OBRENEX.YSD.PDB.network

import com.OBRENEX.YSD.PDB.UserReview
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 应用服务端接口。
 *
 * 同步函数（只在 VipActivity 的 IO 协程里调用）阻塞、任何失败都抛异常并返回非空结果；
 * 异步函数用 enqueue，回调运行在 OkHttp 线程上。
 */
object ApiService {

    /** 服务端地址（scheme://host[:port]），每次请求时读取。 */
    var BASE_URL: String = "http://localhost:8000"

    /**
     * Public, so code outside this object can parse with the same instance; one Gson is used from
     * the calling thread and from OkHttp's threads alike, which Gson allows.
     */
    val gson: Gson = Gson()

    /**
     * A call that cannot connect within 15 s, or stalls 30 s on a read or write, fails with an
     * IOException; the blocking path rethrows it as 网络错误 and enqueueParsed reports it the same
     * way.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Content type of every body built by jsonBody.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // ==================== 数据类型（属性名即 JSON 键） ====================

    data class AuthResponse(
        val token: String,
        val user_id: String?,
        val is_vip: Boolean,
        val vip_expire_date: String?,
        val wechat_id: String?,
        val trial_active: Boolean,
        val trial_expire_date: String?,
        val nickname: String?,
        val avatar_url: String?
    )

    data class UserProfileResponse(
        val user_id: String?,
        val nickname: String?,
        val account: String?,
        val avatar_url: String?,
        val is_vip: Boolean,
        val vip_expire_date: String?,
        val trial_active: Boolean,
        val trial_expire_date: String?
    )

    /**
     * Both flags are nullable, so a key the server omits reads as null rather than false, and
     * callers must pick the default.
     */
    data class AppConfig(
        val show_trial_status: Boolean?,
        val allow_username_login: Boolean?
    )

    /**
     * Value type of the map getVipPlans builds, one per entry of the plans object.
     */
    data class VipPlan(
        val name: String,
        val price: Double
    )

    data class PlanInfo(
        val name: String,
        val price: Double
    )

    /**
     * Answer of both the Alipay and the mock order endpoints; order_string is kept as the raw text
     * the server sent.
     */
    data class CreateOrderResponse(
        val order_id: String,
        val order_string: String,
        val plan_info: PlanInfo
    ) {
        // These getters have no backing field, so Gson neither reads nor writes them; they only
        // rename the JSON-named properties.
        val orderId: String get() = order_id
        val orderString: String get() = order_string
    }

    /**
     * 微信下单参数。别名 getter 没有幕后字段，Gson 不会读写它们。
     */
    data class WechatOrderResponse(
        val order_id: String?,
        val appid: String?,
        val partnerid: String?,
        val prepayid: String?,
        val `package`: String?,
        val noncestr: String?,
        val timestamp: String?,
        val sign: String?
    ) {
        val orderId: String? get() = order_id
        val appId: String? get() = appid
        val partnerId: String? get() = partnerid
        val prepayId: String? get() = prepayid
        val packageValue: String? get() = `package`
        val nonceStr: String? get() = noncestr
        val timeStamp: String? get() = timestamp
    }

    /**
     * success and is_vip are primitives, so a key missing from the answer reads as false.
     */
    data class VerifyPaymentResponse(
        val success: Boolean,
        val message: String?,
        val is_vip: Boolean,
        val vip_expire_date: String?
    )

    /**
     * getLatestPaidOrder compares status with "paid"; the date fields stay in whatever text form
     * the server sends.
     */
    data class OrderInfo(
        val order_id: String,
        val plan_type: String,
        val amount: Double,
        val status: String,
        val pay_method: String?,
        val created_at: String?,
        val paid_at: String?
    )

    data class OrderListResponse(
        val orders: List<OrderInfo>,
        val total: Int
    )

    data class Review(
        val id: String,
        val user_name: String,
        val avatar_url: String?,
        val rating: Int,
        val content: String?,
        val created_at: String
    )

    data class ReviewListResponse(
        val reviews: List<Review>,
        val total: Int,
        val page: Int,
        val page_size: Int
    )

    data class ReviewSubmitResponse(
        val success: Boolean,
        val message: String?,
        val review_id: String?
    )

    // ==================== 登录 / 注册 ====================

    fun login(phone: String, password: String, callback: (AuthResponse?, String?) -> Unit) {
        /**
         * Login, register and wechatLogin send no token, since the user has none yet, and their
         * answers go to dedicated Callback classes rather than enqueueParsed.
         */
        val body = jsonBody(mapOf("phone" to phone, "password" to password))
        client.newCall(post("/api/auth/login", null, body)).enqueue(LoginCallback(callback))
    }

    fun register(phone: String, password: String, callback: (AuthResponse?, String?) -> Unit) {
        val body = jsonBody(mapOf("phone" to phone, "password" to password))
        client.newCall(post("/api/auth/register", null, body)).enqueue(RegisterCallback(callback))
    }

    fun wechatLogin(code: String, callback: (AuthResponse?, String?) -> Unit) {
        val body = jsonBody(mapOf("code" to code))
        client.newCall(post("/api/auth/wechat_login", null, body)).enqueue(WechatLoginCallback(callback))
    }

    // ==================== 用户 ====================

    fun getUserProfile(token: String, callback: (UserProfileResponse?, String?) -> Unit) {
        // Any failure reaches callback as (null, text), with text taken from the server's detail
        // or else 获取用户信息失败.
        enqueueParsed(get(url("/api/user/profile"), token), UserProfileResponse::class.java, "获取用户信息失败", callback)
    }

    /** 只看 HTTP 状态；callback 为 null 时结果被丢弃。 */
    fun heartbeat(sessionToken: String, callback: ((Boolean) -> Unit)?) {
        // Posts an empty JSON object, {}, because post needs a body; the session token alone
        // identifies the user.
        client.newCall(post("/api/user/heartbeat", sessionToken, jsonBody(emptyMap<String, Any>())))
            .enqueue(HeartbeatCallback(callback))
    }

    fun deactivateAccount(token: String, callback: (Boolean) -> Unit) {
        // Shares HeartbeatCallback with heartbeat, so its callback gets the same Boolean result.
        client.newCall(post("/api/user/deactivate", token, jsonBody(emptyMap<String, Any>())))
            .enqueue(HeartbeatCallback(callback))
    }

    /** 给当前用户绑定账号和密码，成功时返回带 account 的用户信息。 */
    fun bindPhone(token: String, account: String, password: String, callback: (UserProfileResponse?, String?) -> Unit) {
        val body = jsonBody(mapOf("account" to account, "password" to password))
        enqueueParsed(post("/api/user/bind_account", token, body), UserProfileResponse::class.java, "绑定失败", callback)
    }

    // ==================== 应用配置 ====================

    fun getAppConfig(callback: (AppConfig?, String?) -> Unit) {
        enqueueParsed(get(url("/api/app/config"), null), AppConfig::class.java, "获取配置失败", callback)
    }

    /** 只要配置、不要错误信息的重载（按 lambda 参数个数选择）。 */
    fun getAppConfig(callback: (AppConfig?) -> Unit) {
        // Drops the error text, so for callback a failure and a null config look the same.
        getAppConfig { config, _ -> callback(config) }
    }

    // ==================== 会员套餐 ====================

    fun getVipPlans(): Map<String, VipPlan> {
        // Synchronous and without a token, unlike the callback overload; any failure throws.
        val body = executeForBody(get(url("/api/vip/plans"), null), "获取套餐失败")
        val plansObject = try {
            // A null or empty body, or a body without plans, gives null and falls to the elvis
            // below; a plans value that is not an object makes getAsJsonObject throw, which is
            // rewrapped as 解析错误.
            gson.fromJson(body, JsonObject::class.java)?.getAsJsonObject("plans")
        } catch (e: Exception) {
            throw Exception("解析错误: ${e.message}", e)
        } ?: throw Exception("解析错误: 缺少 plans")
        // LinkedHashMap keeps the server's key order; for {"plans":{"a":{"name":"A","price":9.9}}}
        // the map holds a mapped to VipPlan("A", 9.9).
        val plans = LinkedHashMap<String, VipPlan>()
        try {
            for (entry in plansObject.entrySet()) {
                // One entry that is not a valid plan aborts the whole map with 解析错误 rather than
                // skipping that entry.
                plans[entry.key] = gson.fromJson(entry.value, VipPlan::class.java)
            }
        } catch (e: Exception) {
            throw Exception("解析错误: ${e.message}", e)
        }
        return plans
    }

    fun getVipPlans(token: String, callback: (Map<String, VipPlan>?) -> Unit) {
        // The callback gets a map or null with no error text; GetVipPlansCallback decides which.
        client.newCall(get(url("/api/vip/plans"), token)).enqueue(GetVipPlansCallback(callback))
    }

    // ==================== 支付 ====================

    fun createWeChatOrder(token: String, planType: String): WechatOrderResponse {
        // Blocking; the WeChat and Alipay order calls each post {"plan_type": planType} and differ
        // only in path and answer type.
        return executeParsed(
            post("/api/payment/wechat_order", token, jsonBody(mapOf("plan_type" to planType))),
            WechatOrderResponse::class.java,
            "创建订单失败"
        )
    }

    fun createWeChatOrder(token: String, planType: String, callback: (WechatOrderResponse?) -> Unit) {
        // The callback form discards the error text, so every failure reaches callback as a bare
        // null.
        enqueueParsed(
            post("/api/payment/wechat_order", token, jsonBody(mapOf("plan_type" to planType))),
            WechatOrderResponse::class.java,
            "创建订单失败"
        ) { response, _ -> callback(response) }
    }

    fun createAlipayOrder(token: String, planType: String): CreateOrderResponse {
        return executeParsed(
            post("/api/payment/alipay_order", token, jsonBody(mapOf("plan_type" to planType))),
            CreateOrderResponse::class.java,
            "创建订单失败"
        )
    }

    fun createAlipayOrder(token: String, planType: String, callback: (CreateOrderResponse?) -> Unit) {
        enqueueParsed(
            post("/api/payment/alipay_order", token, jsonBody(mapOf("plan_type" to planType))),
            CreateOrderResponse::class.java,
            "创建订单失败"
        ) { response, _ -> callback(response) }
    }

    fun createMockOrder(token: String, planType: String): CreateOrderResponse {
        // Same body as a real order, posted to mock_order; the answer parses as
        // CreateOrderResponse.
        return executeParsed(
            post("/api/payment/mock_order", token, jsonBody(mapOf("plan_type" to planType))),
            CreateOrderResponse::class.java,
            "创建订单失败"
        )
    }

    /** 把支付 SDK 的结果交给服务端验证。 */
    fun verifyPayment(token: String, orderId: String?, resultInfo: Map<String, String>): VerifyPaymentResponse {
        // A null orderId is left out of the JSON, since Gson skips null map values unless
        // serializeNulls is set; resultInfo is sent as a nested object.
        val body = jsonBody(mapOf("order_id" to orderId, "result" to resultInfo))
        return executeParsed(post("/api/payment/alipay_verify", token, body), VerifyPaymentResponse::class.java, "支付验证失败")
    }

    /** 订单号取自 resultInfo["out_trade_no"]。 */
    fun verifyAlipayPayment(token: String, resultInfo: Map<String, String>, callback: (VerifyPaymentResponse?) -> Unit) {
        // An absent out_trade_no gives a null order id, which is then left out of the body
        // entirely.
        val body = jsonBody(mapOf("order_id" to resultInfo["out_trade_no"], "result" to resultInfo))
        client.newCall(post("/api/payment/alipay_verify", token, body)).enqueue(VerifyAlipayPaymentCallback(callback))
    }

    fun listUserOrders(token: String, callback: (OrderListResponse?) -> Unit) {
        client.newCall(get(url("/api/payment/orders"), token)).enqueue(ListUserOrdersCallback(callback))
    }

    /** 最近一笔 status == "paid" 的订单；没有或请求失败时为 null。 */
    fun getLatestPaidOrder(token: String, callback: (OrderInfo?) -> Unit) {
        // Takes the first paid entry in the server's list order, so it is the most recent only as
        // far as the server lists newest first; a null response or null orders gives null.
        listUserOrders(token) { response ->
            callback(response?.orders?.firstOrNull { it.status == "paid" })
        }
    }

    // ==================== 评价 ====================

    fun getReviews(page: Int, pageSize: Int, callback: (ReviewListResponse?, String?) -> Unit) {
        // Unauthenticated GET; for example page 2 with pageSize 10 requests
        // /api/review/list?page=2&page_size=10.
        enqueueParsed(get(reviewListUrl(page, pageSize), null), ReviewListResponse::class.java, "获取评价失败", callback)
    }

    fun submitReview(token: String, rating: Int, content: String?, callback: (ReviewSubmitResponse?, String?) -> Unit) {
        // A null content is omitted from the JSON body; rating is sent as a number.
        val body = jsonBody(mapOf("rating" to rating, "content" to content))
        client.newCall(post("/api/review/submit", token, body)).enqueue(SubmitReviewCallback(callback))
    }

    /** 第 1 页的 20 条评价，转换成界面使用的 UserReview（不带头像）。 */
    fun getUserReviews(): List<UserReview> {
        // Blocking, so a network, HTTP or parse failure throws instead of yielding an empty list.
        val response = executeParsed(get(reviewListUrl(1, 20), null), ReviewListResponse::class.java, "获取评价失败")
        // orEmpty covers a body without reviews, which Gson leaves null despite the non-null type;
        // a null content becomes an empty string.
        return response.reviews.orEmpty().map { UserReview(0, it.user_name, it.content.orEmpty()) }
    }

    // ==================== 内部工具 ====================

    private fun url(path: String): HttpUrl = (BASE_URL.trimEnd('/') + path).toHttpUrl()

    private fun reviewListUrl(page: Int, pageSize: Int): HttpUrl =
        url("/api/review/list").newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("page_size", pageSize.toString())
            .build()

    /**
     * Map values are written by their runtime type, so strings, numbers and nested maps all encode
     * as JSON.
     */
    private fun jsonBody(fields: Map<String, Any?>): RequestBody = gson.toJson(fields).toRequestBody(JSON_TYPE)

    private fun get(url: HttpUrl, token: String?): Request =
        Request.Builder().url(url).get().withToken(token).build()

    private fun post(path: String, token: String?, body: RequestBody): Request =
        Request.Builder().url(url(path)).post(body).withToken(token).build()

    /**
     * With a null token the builder is returned unchanged, so login, register and the public GETs
     * carry no Authorization header.
     */
    private fun Request.Builder.withToken(token: String?): Request.Builder =
        if (token != null) header("Authorization", "Bearer $token") else this

    /** 错误响应里的 detail 文本；没有或不是字符串时为 null。 */
    private fun errorDetail(body: String?): String? = try {
        // A null, empty or non-JSON body gives null, either directly or through the catch.
        val detail = gson.fromJson(body, JsonObject::class.java)?.get("detail")
        // {"detail":"x"} gives x and a numeric detail gives its text, while an array or object
        // detail gives null so the caller's fallback is used.
        if (detail != null && detail.isJsonPrimitive) detail.asString else null
    } catch (e: Exception) {
        null
    }

    /** 同步执行并返回 2xx 响应体；网络错误和非 2xx 都抛异常。 */
    private fun executeForBody(request: Request, fallback: String): String? {
        // Only IOException is rewrapped; other exceptions from execute propagate unchanged.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw Exception("网络错误: ${e.message}", e)
        }
        // use closes the response on every path, including the throw below.
        response.use {
            // Read before the status check so an error answer's detail can be shown; the body may
            // be null.
            val body = it.body?.string()
            if (!it.isSuccessful) {
                // For example a 500 answer with no detail throws "获取套餐失败 (HTTP 500)".
                throw Exception(errorDetail(body) ?: "$fallback (HTTP ${it.code})")
            }
            return body
        }
    }

    private fun <T> executeParsed(request: Request, clazz: Class<T>, fallback: String): T {
        val body = executeForBody(request, fallback)
        val parsed = try {
            // A null or empty body parses to null, which is rejected below rather than returned.
            gson.fromJson(body, clazz)
        } catch (e: Exception) {
            throw Exception("解析错误: ${e.message}", e)
        }
        return parsed ?: throw Exception("解析错误: 响应为空")
    }

    /**
     * 没有专用 Callback 类的异步请求：网络错误、解析错误和非 2xx 都以 (null, 文本) 交给回调。
     */
    private fun <T> enqueueParsed(request: Request, clazz: Class<T>, fallback: String, callback: (T?, String?) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This and every other branch of this callback run on an OkHttp thread, so callers
                // must switch threads before touching views.
                callback(null, "网络错误: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string()
                    if (!it.isSuccessful) {
                        // Unlike executeForBody, a non-2xx answer without detail reports the
                        // fallback text with no HTTP code.
                        callback(null, errorDetail(body) ?: fallback)
                        // use is inline, so this return leaves onResponse and the response is
                        // still closed.
                        return
                    }
                    val parsed = try {
                        gson.fromJson(body, clazz)
                    } catch (e: Exception) {
                        callback(null, "解析错误: ${e.message}")
                        return
                    }
                    // An empty body is reported as an error, so a non-null result always arrives
                    // with a null message.
                    if (parsed == null) {
                        callback(null, "解析错误: 响应为空")
                    } else {
                        callback(parsed, null)
                    }
                }
            }
        })
    }
}
