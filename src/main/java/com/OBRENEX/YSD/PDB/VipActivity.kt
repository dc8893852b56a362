/*
 * Runs a membership purchase screen with four package tiles and their prices, a choice of WeChat
 * Pay or Alipay, an agreement checkbox that gates the pay button, and a list of user reviews.
 * onCreate finds the views and shows prices, first from a SharedPreferences cache and then from
 * the server. It shows the built-in reviews and swaps in server reviews if any arrive, then adapts
 * the layout to the stored membership state. A pay tap checks the checkbox and login, skips
 * payment for members with no expiry, and otherwise creates an order through ApiService on the IO
 * dispatcher. selectedPackage, selectedPaymentMethod and currentOrderId are the state shared
 * between the selection handlers, the payment coroutines and verifyPayment.
 */
package com.OBRENEX.YSD.PDB

import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.OBRENEX.YSD.PDB.network.ApiService
import com.OBRENEX.YSD.PDB.ui.Dialogs
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * VIP会员购买页
 *
 * 支持支付宝和微信支付两种支付方式
 */
class VipActivity : AppCompatActivity() {

    // 套餐选择 UI
    private lateinit var packageMonthly: LinearLayout
    private lateinit var packageQuarterly: LinearLayout
    private lateinit var packageYearly: LinearLayout
    private lateinit var packageLifetime: LinearLayout

    /**
     * Each label shows the yuan sign plus a price from the cache or the server; if neither
     * arrives, the text from the layout stays.
     */
    private lateinit var priceMonthly: TextView
    private lateinit var priceQuarterly: TextView
    private lateinit var priceYearly: TextView
    private lateinit var priceLifetime: TextView

    // 支付方式选择 UI
    private lateinit var alipayOption: View
    private lateinit var wechatOption: View

    /**
     * Holds one of "monthly", "quarterly", "yearly" or "lifetime", and is sent unchanged as the
     * package key of every order call; internal makes it readable elsewhere in the module.
     */
    internal var selectedPackage = "monthly"      // 当前选中的套餐
    /**
     * Only the exact value "wechat" sends the pay tap to WeChat Pay; any other value goes to
     * Alipay.
     */
    private var selectedPaymentMethod = "wechat"  // 当前选中的支付方式，默认微信

    /**
     * Computed on first access and then kept for the life of this activity instance; when
     * LoginActivity returns no token, the fixed string on the right is used.
     */
    internal val userToken: String by lazy {
        LoginActivity.getUserToken(this) ?: "test_token_please_login_first"
    }

    /**
     * Set from each created order and passed to the server in verifyPayment; it stays null until
     * an order call succeeds.
     */
    internal var currentOrderId: String? = null  // 当前订单号

    // 用户评价数据
    private val userReviews = listOf(
        UserReview(R.drawable.avatar_1, "晨风", "以前总觉得手机在偷听，删掉某东西西两后，装了之后有几个app在偷听，放心了。"),
        UserReview(R.drawable.avatar_2, "Kestrel", "软件很轻巧，不像某某软件那么臃肿，权限提示也很准确，不会误报入。"),
        UserReview(R.drawable.avatar_3, "青禾", "夜里睡觉录音用在用相机，把我一跳，果断卸载，感谢这款软件。"),
        UserReview(R.drawable.avatar_4, "远山看云", "界面简单清楚，点开就能看到风险应用，我爸妈也能自己看懂。"),
        UserReview(R.drawable.avatar_5, "豆豆", "终于有安全感了，哈哈哈"),
        UserReview(R.drawable.avatar_6, "南枝", "明确让你看到哪在偷听，不像其他的软件，已己说能防偷听，也不知道起作用没"),
        UserReview(R.drawable.avatar_7, "橘色晚霞", "居然就出来一个偷照片的app，厉害了"),
        UserReview(R.drawable.avatar_8, "星河五金行", "好用，真不错"),
        UserReview(R.drawable.avatar_9, "赵老师", "软件功能很强大，保护隐私很有效，推荐给朋友们。"),
        UserReview(R.drawable.avatar_10, "孙阿姨", "界面简洁大方，操作简单，老人也能轻松使用，非常满意！")
    )
    
    // 调试模式开关
    private var DEBUG_MODE = false

    /**
     * initViews must run before setupListeners and the select calls, because those touch lateinit
     * views, and touching one before assignment throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_huiyuan)
        initViews()
        setupListeners()
        initUserReviews()

        // 默认选中
        selectPackage("monthly")
        selectPaymentMethod("wechat")
        // Only texts and visibility change here; the pay handler reads VIP state again on every
        // tap rather than relying on this layout.
        adjustUiByVipStatus()
    }

    /**
     * A caller can launch this activity with show_success set to true to show the success dialog.
     * Removing the extra from the held intent stops the dialog from reopening on the next resume.
     */
    override fun onResume() {
        super.onResume()
        try {
            intent?.let {
                if (it.getBooleanExtra("show_success", false)) {
                    showSuccessDialog()
                    it.removeExtra("show_success")
                }
            }
        } catch (e: Exception) { }
    }

    /**
     * Price loading starts here because it needs the price TextViews just found. Cached values
     * appear at once, and the server coroutine may overwrite them later on the main thread.
     */
    private fun initViews() {
        packageMonthly = findViewById(R.id.packageMonthly)
        packageQuarterly = findViewById(R.id.packageQuarterly)
        packageYearly = findViewById(R.id.packageYearly)
        packageLifetime = findViewById(R.id.packageLifetime)

        priceMonthly = findViewById(R.id.priceMonthly)
        priceQuarterly = findViewById(R.id.priceQuarterly)
        priceYearly = findViewById(R.id.priceYearly)
        priceLifetime = findViewById(R.id.priceLifetime)

        alipayOption = findViewById(R.id.alipayOption)
        wechatOption = findViewById(R.id.wechatOption)

        loadPricesFromCache()
        loadPricesFromServer()
    }

    private fun setupListeners() {
        // The safe call lets a layout without a back button skip this listener.
        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener { finish() }

        // 套餐选择
        packageMonthly.setOnClickListener { selectPackage("monthly") }
        packageQuarterly.setOnClickListener { selectPackage("quarterly") }
        packageYearly.setOnClickListener { selectPackage("yearly") }
        packageLifetime.setOnClickListener { selectPackage("lifetime") }

        // 支付方式选择
        alipayOption.setOnClickListener { selectPaymentMethod("alipay") }
        wechatOption.setOnClickListener { selectPaymentMethod("wechat") }

        // 底部开通按钮 + 复选框协议
        // 同意VIP服务协议按钮
        val cbAgree = findViewById<CheckBox>(R.id.cbAgreeVip)
        val tvVipAgreement = findViewById<TextView>(R.id.tvVipAgreement)
        val vipAgreementRow = findViewById<LinearLayout>(R.id.vipAgreementRow)
        val btnPay = findViewById<TextView>(R.id.btnPay)

        // 移除 checkbox 的背景和 tint 确保状态正确显示
        cbAgree?.apply {
            buttonTintList = null
            background = null
        }

        // 默认：未勾选时禁用付款按钮
        btnPay?.apply {
            // Reads the checkbox once at setup; later changes reach the button only through the
            // checked-change listener below.
            isEnabled = cbAgree?.isChecked == true
            alpha = if (cbAgree?.isChecked == true) 1f else 0.5f
        }

        // 处理协议文字中的《》，使其显示为链接效果并能点击
        try {
            val fullText = "已阅读并同意《会员服务协议》"
            // The text is fixed, so '《' is at index 6 and '》' at index 13. endIdx is then 14, and
            // the spans cover both brackets and the title between them.
            val startIdx = fullText.indexOf('《')
            val endIdx = fullText.indexOf('》') + 1
            val spannable = SpannableString(fullText)
            // If either bracket were missing, indexOf would give -1, and this guard keeps setSpan
            // from getting a bad range.
            if (startIdx >= 0 && endIdx > startIdx) {
                // 添加下划线、颜色
                spannable.setSpan(UnderlineSpan(), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#4A90E2")), startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // 点击打开协议 Activity
                spannable.setSpan(object : ClickableSpan() {
                    // Opens AgreementActivity with agreement_type "vip_agreement"; the checkbox
                    // state is left as it is.
                    override fun onClick(widget: View) {
                        val intent = Intent(this@VipActivity, AgreementActivity::class.java)
                        intent.putExtra("agreement_type", "vip_agreement")
                        startActivity(intent)
                    }
                }, startIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            tvVipAgreement?.text = spannable
            // LinkMovementMethod is what passes touches to the ClickableSpan; without it the link
            // is drawn but never fires. The transparent highlight stops a colored block from
            // showing while it is pressed.
            tvVipAgreement?.movementMethod = LinkMovementMethod.getInstance()
            tvVipAgreement?.highlightColor = Color.TRANSPARENT
        } catch (e: Exception) {
        }

        // Both a direct checkbox tap and the row toggle below end up here, because setting
        // isChecked fires this listener.
        cbAgree?.setOnCheckedChangeListener { _, isChecked ->
            btnPay?.isEnabled = isChecked
            btnPay?.alpha = if (isChecked) 1f else 0.5f
        }

        // 点击整个协议行也能切换选中状态，但不要拦截对内部《会员服务协议》的单独点击
        vipAgreementRow?.setOnClickListener {
            // 如果点击在 TextView 上且命中内部可点击 span，TextView 的 span 将处理点击，不触发整行动作
            // 这里直接切换勾选状态作为整行动作
            cbAgree?.isChecked = !(cbAgree?.isChecked ?: false)
        }

        btnPay?.setOnClickListener {
            // 检查协议和登录状态
            if (cbAgree?.isChecked != true) {
                Toast.makeText(this, "请先阅读并勾选同意《会员服务协议》", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The token is read fresh on each tap, unlike the cached userToken property that the
            // order calls send.
            val token = LoginActivity.getUserToken(this)
            if (token == null) {
                showLoginPrompt()
                return@setOnClickListener
            }

            // 获取实时 VIP 状态
            val isVip = LoginActivity.isUserVip(this)
            // An expiry that is null, empty or the literal string "null" counts as lifetime. For
            // example, isVip true with expireTime "null" opens the privilege dialog and creates no
            // order, while isVip true with a real date goes on to payment as a renewal.
            val expireTime = LoginActivity.getVipExpireDate(this)

            // 永久会员（isVip=true 且没有到期时间）跳过支付直接显示权益
            if (isVip && (expireTime.isNullOrEmpty() || expireTime == "null")) {
                showPrivilegeDialog()
                return@setOnClickListener
            }

            // 其他情况（非会员、有到期时间的会员续费）走支付流程
            if (selectedPaymentMethod == "wechat") {
                startWeChatPay()
            } else {
                startRealAlipayPayment()
            }
        }
    }

    /**
     * Chooses one of three layouts from the stored flags: lifetime member (payment and package
     * areas hidden), member with an expiry (renewal texts), or non-member (purchase texts). The
     * lookups are nullable, so views missing from the layout are skipped.
     */
    private fun adjustUiByVipStatus() {
        val isVip = LoginActivity.isUserVip(this)
        val expireTime = LoginActivity.getVipExpireDate(this)

        // 找到 UI 元素
        val bottomPaymentArea = findViewById<android.widget.LinearLayout?>(R.id.bottomPaymentArea)
        val btnPay = findViewById<android.widget.TextView?>(R.id.btnPay)
        val vipSubtitle = findViewById<android.widget.TextView?>(R.id.vipSubtitle)
        val packageContainer = findViewById<android.widget.LinearLayout?>(R.id.packageContainer)
        val vipTitle = findViewById<android.widget.TextView?>(R.id.vipTitleText)
        val vipStatusTag = findViewById<android.widget.TextView?>(R.id.vipStatusTag)

        // 按服务端标识判定
        if (isVip) {
            // Uses the same lifetime test as the pay handler; the two must change together, or the
            // screen and the pay button will disagree.
            if (expireTime.isNullOrEmpty() || expireTime == "null") {
                // 服务端认为已是永久会员：隐藏支付区并给出权益提示（不显示历史价格）
                bottomPaymentArea?.visibility = View.GONE
                packageContainer?.visibility = View.GONE
                vipSubtitle?.text = "您已是永久会员，享受所有特权"
                vipTitle?.text = "永久会员"
                try {
                    // Color.parseColor throws IllegalArgumentException on a malformed string, and
                    // the try keeps that from ending setup.
                    vipTitle?.setTextColor(Color.parseColor("#FFD4AF37"))
                } catch (e: Exception) { }
                vipStatusTag?.text = "永久会员·已激活"
                vipStatusTag?.visibility = View.VISIBLE
                btnPay?.text = "权益"
            } else {
                // 非永久但有明确到期时间的会员：显示套餐（可续费）
                bottomPaymentArea?.visibility = View.VISIBLE
                packageContainer?.visibility = View.VISIBLE
                vipSubtitle?.text = "会员有效中，可续费"
                btnPay?.text = "续费"
                vipTitle?.text = "VIP会员"
                try {
                    vipTitle?.setTextColor(Color.parseColor("#FF8B4513"))
                } catch (e: Exception) { }
                vipStatusTag?.visibility = View.GONE
            }
        } else {
            // 非会员：显示支付区，可在此开通
            bottomPaymentArea?.visibility = View.VISIBLE
            packageContainer?.visibility = View.VISIBLE
            vipSubtitle?.text = "请选择充值套餐"
            btnPay?.text = "立即开通"
            vipTitle?.text = "VIP会员"
            try {
                vipTitle?.setTextColor(Color.parseColor("#FF8B4513"))
            } catch (e: Exception) { }
            vipStatusTag?.visibility = View.GONE
        }
    }


    /**
     * The trailing lambda opens LoginActivity with redirect_tab set to "WODE"; nothing here
     * re-reads login state after returning.
     */
    private fun showLoginPrompt() {
        Dialogs.showConfirm(
            this,
            "需要登录",
            "登录后即可购买或续费会员。是否前往登录？",
            "去登录",
            "取消"
        ) {
            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.putExtra("redirect_tab", "WODE")
            startActivity(loginIntent)
        }
    }

    /**
     * Shows fixed text only; no membership state or server data is read.
     */
    private fun showPrivilegeDialog() {
        AlertDialog.Builder(this)
            .setTitle("会员权益")
            .setMessage("1. 窃听/影像/通信三大保护全部解锁\n2. 后台高风险提醒\n3. 历史记录保留、更高上限\n4. 专属客服优先支持")
            .setPositiveButton("知道了", null)
            .show()
    }


    /**
     * An unknown type still sets selectedPackage and resets all four backgrounds, which leaves no
     * tile highlighted.
     */
    private fun selectPackage(packageType: String) {
        selectedPackage = packageType

        // 重置所有套餐样式
        packageMonthly.setBackgroundResource(R.drawable.vip_package_bg)
        packageQuarterly.setBackgroundResource(R.drawable.vip_package_bg)
        packageYearly.setBackgroundResource(R.drawable.vip_package_bg)
        packageLifetime.setBackgroundResource(R.drawable.vip_package_bg)

        // 选中当前套餐
        when (packageType) {
            "monthly" -> packageMonthly.setBackgroundResource(R.drawable.vip_package_selected)
            "quarterly" -> packageQuarterly.setBackgroundResource(R.drawable.vip_package_selected)
            "yearly" -> packageYearly.setBackgroundResource(R.drawable.vip_package_selected)
            "lifetime" -> packageLifetime.setBackgroundResource(R.drawable.vip_package_selected)
        }
    }

    /**
     * Any value other than "wechat" highlights the Alipay option, which matches how the pay
     * handler chooses a method.
     */
    private fun selectPaymentMethod(method: String) {
        selectedPaymentMethod = method

        if (method == "wechat") {
            // 微信支付支付
            wechatOption.setBackgroundResource(R.drawable.payment_option_selected)
            alipayOption.setBackgroundResource(R.drawable.payment_option_bg)
        } else {
            // 支付宝支付
            alipayOption.setBackgroundResource(R.drawable.payment_option_selected)
            wechatOption.setBackgroundResource(R.drawable.payment_option_bg)
        }
    }

    /**
     * A non-cancelable progress dialog blocks input while the order is created and is dismissed on
     * both the success and failure paths. The coroutine belongs to lifecycleScope, so destroying
     * the activity cancels it. sendReq only hands the request to WeChat; the payment outcome is
     * not awaited in this method.
     */
    private fun startWeChatPay() {
        val dialog = AlertDialog.Builder(this)
            .setMessage("正在创建订单...")
            .setCancelable(false)
            .create()
        dialog.show()

        lifecycleScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    ApiService.createWeChatOrder(userToken, selectedPackage)
                }
                dialog.dismiss()
                currentOrderId = order.orderId
                // 调起微信支付
                val api = WXAPIFactory.createWXAPI(this@VipActivity, order.appId)
                val req = PayReq().apply {
                    appId = order.appId
                    partnerId = order.partnerId
                    prepayId = order.prepayId
                    nonceStr = order.nonceStr
                    timeStamp = order.timeStamp
                    packageValue = order.packageValue
                    sign = order.sign
                }
                api.sendReq(req)
            } catch (e: Exception) {
                dialog.dismiss()
                // An exception message may be null; orEmpty turns that into an empty dialog body.
                showErrorDialog("创建订单失败", e.message.orEmpty())
            }
        }
    }

    /**
     * Creates an order on the server and shows the success dialog without opening any payment SDK.
     */
    private fun startMockPayment() {
        val dialog = AlertDialog.Builder(this)
            .setMessage("正在创建订单...")
            .setCancelable(false)
            .create()
        dialog.show()

        lifecycleScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    ApiService.createMockOrder(userToken, selectedPackage)
                }
                dialog.dismiss()
                currentOrderId = order.orderId
                showSuccessDialog()
            } catch (e: Exception) {
                dialog.dismiss()
                showErrorDialog("创建订单失败", e.message.orEmpty())
            }
        }
    }

    private fun startRealAlipayPayment() {
        // 创建支付宝支付
        val dialog = AlertDialog.Builder(this)
            .setMessage("正在创建订单...")
            .setCancelable(false)
            .create()
        dialog.show()

        lifecycleScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    ApiService.createAlipayOrder(userToken, selectedPackage)
                }
                dialog.dismiss()
                currentOrderId = order.orderId
                // 调起支付宝支付，结果交给服务端验证
                val payResult = withContext(Dispatchers.IO) {
                    PayTask(this@VipActivity).payV2(order.orderString, true)
                }
                // An exception from payV2 falls into the catch below and is reported under the
                // order-creation title. Verification errors are handled inside verifyPayment's own
                // coroutine.
                verifyPayment(payResult)
            } catch (e: Exception) {
                dialog.dismiss()
                showErrorDialog("创建订单失败", e.message.orEmpty())
            }
        }
    }

    private fun startAlipayPayment() { }

    /**
     * Starts its own coroutine, so the caller does not wait for the outcome. currentOrderId is
     * sent as it stands, which is null if no order has been created yet.
     */
    fun verifyPayment(resultInfo: Map<String, String>) {
        lifecycleScope.launch {
            try {
                val verifyResult = withContext(Dispatchers.IO) {
                    ApiService.verifyPayment(userToken, currentOrderId, resultInfo)
                }
                // The outcome dialogs are shown on the main thread; a success result leads to the
                // dialog that finishes the activity.
                withContext(Dispatchers.Main) {
                    if (verifyResult.success) {
                        showSuccessDialog()
                    } else {
                        showErrorDialog("支付验证失败", verifyResult.message.orEmpty())
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showErrorDialog("支付验证失败", e.message.orEmpty())
                }
            }
        }
    }

    fun showErrorDialog(title: String, message: String) {
        // runOnUiThread lets callers on any thread use this; on the main thread the dialog is
        // built at once.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show()
        }
    }

    /**
     * Not cancelable, so the only way out is the button, which finishes the activity.
     */
    fun showSuccessDialog() {
        AlertDialog.Builder(this)
            .setTitle("支付成功")
            .setMessage("恭喜您成为VIP会员！\n现在可以享受所有会员特权了。")
            .setPositiveButton("确定") { _, _ ->
                finish()
            }
            .setCancelable(false)
            .show()
    }

    // ==================== 动态定价功能 ====================
    
    private fun loadPricesFromCache() {
        // Shares the "vip_price_cache" file and keys with updatePriceCache; a timestamp of 0 means
        // the cache has never been written.
        val prefs = getSharedPreferences("vip_price_cache", MODE_PRIVATE)
        val cacheTime = prefs.getLong("cache_timestamp", 0)
        
        // 没有缓存直接返回，等待从服务器获取
        if (cacheTime == 0L) {
            return
        }
        
        // 从缓存读取价格（即使过期也显示，后台会刷新）
        val monthlyPrice = prefs.getString("monthly_price", null)
        val quarterlyPrice = prefs.getString("quarterly_price", null)
        val yearlyPrice = prefs.getString("yearly_price", null)
        val lifetimePrice = prefs.getString("lifetime_price", null)
        
        // Each price is applied on its own, and the cache age is never compared with anything, so
        // old values show until the server answers.
        if (monthlyPrice != null) priceMonthly.text = "¥$monthlyPrice"
        if (quarterlyPrice != null) priceQuarterly.text = "¥$quarterlyPrice"
        if (yearlyPrice != null) priceYearly.text = "¥$yearlyPrice"
        if (lifetimePrice != null) priceLifetime.text = "¥$lifetimePrice"
    }
    
    /**
     * Server prices replace any cached ones on screen. Types other than the four known keys are
     * skipped, and a failure leaves the current text as it is.
     */
    private fun loadPricesFromServer() {
        lifecycleScope.launch {
            try {
                val prices = withContext(Dispatchers.IO) {
                    ApiService.getVipPlans()
                }
                
                withContext(Dispatchers.Main) {
                    prices.forEach { (type, plan) ->
                        when (type) {
                            "monthly" -> priceMonthly.text = "¥${plan.price}"
                            "quarterly" -> priceQuarterly.text = "¥${plan.price}"
                            "yearly" -> priceYearly.text = "¥${plan.price}"
                            "lifetime" -> priceLifetime.text = "¥${plan.price}"
                        }
                    }
                    // 更新缓存
                    updatePriceCache(prices)
                }
            } catch (e: Exception) {
                // 网络请求失败，保持当前显示（缓存或默认值）
            }
        }
    }
    
    private fun updatePriceCache(prices: Map<String, ApiService.VipPlan>) {
        val editor = getSharedPreferences("vip_price_cache", MODE_PRIVATE).edit()
        // Names are stored next to prices, though loadPricesFromCache reads only the price keys.
        prices["monthly"]?.let {
            editor.putString("monthly_price", it.price.toString())
            editor.putString("monthly_name", it.name)
        }
        prices["quarterly"]?.let {
            editor.putString("quarterly_price", it.price.toString())
            editor.putString("quarterly_name", it.name)
        }
        prices["yearly"]?.let {
            editor.putString("yearly_price", it.price.toString())
            editor.putString("yearly_name", it.name)
        }
        prices["lifetime"]?.let {
            editor.putString("lifetime_price", it.price.toString())
            editor.putString("lifetime_name", it.name)
        }
        // The timestamp is written even if none of the four keys were present, so later loads pass
        // the zero check but find no prices.
        editor.putLong("cache_timestamp", System.currentTimeMillis())
        editor.apply()
    }
    
    // ==================== 用户评价功能 ====================
    
    private fun initUserReviews() {
        // Returns early if the layout has no reviews container, so neither the built-in nor the
        // server reviews are loaded.
        val reviewsContainer = findViewById<LinearLayout?>(R.id.reviewsContainer) ?: return
        
        // 首先加载本地默认评价（保证有内容显示）
        loadDefaultReviews(reviewsContainer)
        
        // 然后尝试从API获取更新
        loadReviewsFromApi(reviewsContainer)
    }
    
    /**
     * Inflates one row per built-in review with attachToRoot false, then adds it, so each row
     * takes layout params from the container.
     */
    private fun loadDefaultReviews(container: LinearLayout) {
        userReviews.forEach { review ->
            val reviewItem = LayoutInflater.from(this).inflate(
                R.layout.item_user_review,
                container,
                false
            )
            
            val avatar = reviewItem.findViewById<ImageView?>(R.id.userAvatar)
            avatar?.let {
                it.setImageResource(review.avatarResId)
                it.clipToOutline = true
                // 头像自定义Outline，使用imageView的实际大小
                it.outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View?, outline: Outline?) {
                        view?.let { v ->
                            val padding = 4
                            // The inset is in pixels. For example, a 48×48 pixel view gets an oval
                            // from (4,4) to (44,44); getOutline reads width and height when the
                            // outline is computed, so the real size is used.
                            outline?.setOval(padding, padding, v.width - padding, v.height - padding)
                        }
                    }
                }
            }
            
            val userName = reviewItem.findViewById<TextView?>(R.id.userName)
            userName?.text = review.userName
            
            val reviewText = reviewItem.findViewById<TextView?>(R.id.reviewText)
            reviewText?.text = review.reviewText
            
            container.addView(reviewItem)
        }
    }
    
    private fun loadReviewsFromApi(container: LinearLayout) {
        lifecycleScope.launch {
            try {
                val reviews = withContext(Dispatchers.IO) {
                    ApiService.getUserReviews()
                }
                // An empty list keeps the built-in rows; otherwise they are all removed first.
                // Server rows set only the name and text, so the avatar keeps whatever the item
                // layout defines.
                if (reviews.isNotEmpty()) {
                    container.removeAllViews()
                    reviews.forEach { review ->
                        val reviewItem = LayoutInflater.from(this@VipActivity).inflate(
                            R.layout.item_user_review,
                            container,
                            false
                        )
                        reviewItem.findViewById<TextView?>(R.id.userName)?.text = review.userName
                        reviewItem.findViewById<TextView?>(R.id.reviewText)?.text = review.reviewText
                        container.addView(reviewItem)
                    }
                }
            } catch (e: Exception) {
                // API加载失败，使用默认评价
            }
        }
    }
}
