/*
 * Shows the signed-in user's name, avatar and membership label, and routes taps to VIP purchase,
 * feedback, agreement, settings and an about dialog. onViewCreated caches three views in nullable
 * fields, fills them from data that LoginActivity keeps locally, and wires the click listeners.
 * onResume repeats both refreshes and adds a silent price prefetch. updateUserInfo also asks the
 * server for a profile and writes membership back through LoginActivity.updateMembershipInfo,
 * which updateVipStatus reads on its next call. onDestroyView clears the fields so late background
 * work finds null views.
 */
package com.OBRENEX.YSD.PDB.fragment

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.OBRENEX.YSD.PDB.AgreementActivity
import com.OBRENEX.YSD.PDB.FeedbackActivity
import com.OBRENEX.YSD.PDB.FeedbackFormActivity
import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.SettingsActivity
import com.OBRENEX.YSD.PDB.VipActivity
import com.OBRENEX.YSD.PDB.network.ApiService
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WodeFragment : Fragment() {

    /**
     * Kept nullable so onDestroyView can drop them; every use goes through ?. so a callback
     * arriving after the view is gone does nothing.
     */
    private var vipExpiryText: TextView? = null
    private var userNameText: TextView? = null
    private var avatarView: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_wode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        vipExpiryText = view.findViewById(R.id.vipExpiry)
        userNameText = view.findViewById(R.id.userName)
        avatarView = view.findViewById(R.id.userAvatar)

        // 加载用户信息
        updateUserInfo()

        // 加载VIP状态
        updateVipStatus()

        // 设置点击监听
        setupListeners(view)
    }

    /**
     * On first display onResume follows onViewCreated, so each refresh, including the profile
     * request, starts twice.
     */
    override fun onResume() {
        super.onResume()
        // 返回界面时更新信息
        updateUserInfo()
        updateVipStatus()
        
        // 预加载VIP价格数据
        preloadVipPrices()
    }

    /** The avatar thread may outlive the view, so the fields let go of it. */
    override fun onDestroyView() {
        super.onDestroyView()
        vipExpiryText = null
        userNameText = null
        avatarView = null
    }

    /**
     * 更新用户信息显示
     * 从服务器获取真实VIP状态
     */
    private fun updateUserInfo() {
        // requireContext throws when detached; both callers run while the fragment is attached.
        val context = requireContext()

        val displayName = LoginActivity.getUserDisplayName(context)
        userNameText?.text = displayName

        // 获取头像URL并加载头像（如果有URL的话）
        val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        val avatarUrl = prefs.getString("user_avatar_url", null)
        
        // A missing or empty stored URL shows the bundled default avatar instead of starting a
        // download.
        if (avatarUrl != null && avatarUrl.isNotEmpty()) {
            try {
                // Opening the URL on the main thread would throw NetworkOnMainThreadException, so
                // the decode runs on a plain thread. This thread is not tied to the lifecycle. If
                // the fragment has detached, activity is null, and once its view is destroyed
                // avatarView is null, so the bitmap is dropped.
                Thread {
                    try {
                        val url = java.net.URL(avatarUrl)
                        // use closes the connection stream whether decoding succeeds or throws.
                        val bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                        
                        activity?.runOnUiThread {
                            avatarView?.setImageBitmap(bitmap)
                        }
                    } catch (e: Exception) {
                        // 如果加载失败，保持默认头像
                    }
                }.start()
            } catch (e: Exception) {
                // 如果加载失败，保持默认头像
            }
        } else {
            // 无头像URL，使用默认头像
            avatarView?.setImageResource(R.drawable.ic_default_avatar)
        }
        
        // 从服务器获取真实的VIP状态
        val userToken = LoginActivity.getUserToken(context)
        // Only a non-empty token starts the profile request; signed-out users keep what is cached
        // locally.
        if (userToken != null && !userToken.isNullOrEmpty()) {
            // viewLifecycleOwner's scope is cancelled when the view is destroyed, so the
            // avatarView updates below never touch a dead view.
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // The IO dispatcher keeps the blocking sleep off the main thread.
                    val userProfile = withContext(Dispatchers.IO) {
                        var result: ApiService.UserProfileResponse? = null
                        
                        // The callback stores the response into result; the block returns whatever
                        // result holds once the sleep ends, and null if the callback has not run
                        // by then.
                        ApiService.getUserProfile(userToken) { response, _ ->
                            result = response
                        }
                        
                        // 等待异步请求完成
                        Thread.sleep(800)
                        result
                    }
                    
                    // 更新本地缓存的VIP信息
                    if (userProfile != null) {
                        // updateVipStatus in the same onViewCreated or onResume call has already
                        // run, so these stored values show on a later refresh.
                        LoginActivity.updateMembershipInfo(
                            requireContext(),
                            userProfile.is_vip,
                            userProfile.vip_expire_date,
                            userProfile.trial_active,
                            userProfile.trial_expire_date
                        )
                    }
                    
                    // 更新头像（如果服务器返回了新的头像URL）
                    userProfile?.avatar_url?.let { newAvatarUrl ->
                        if (!newAvatarUrl.isNullOrEmpty() && newAvatarUrl != avatarUrl) {
                            // 保存新头像URL
                            prefs.edit().putString("user_avatar_url", newAvatarUrl).apply()
                            
                            // 加载新头像
                            val bitmap = withContext(Dispatchers.IO) {
                                // A new URL is only fetched when it differs from the one read at
                                // the start, and it is saved first so the next refresh uses it.
                                URL(newAvatarUrl).openStream().use { BitmapFactory.decodeStream(it) }
                            }
                            // Back on the main dispatcher after withContext, so the view can be
                            // touched directly.
                            avatarView?.setImageBitmap(bitmap)
                        }
                    }
                    
                } catch (e: Exception) {
                    // 网络异常不影响用户体验，使用本地缓存数据
                }
            }
        }
    }

    /**
     * 更新VIP状态显示
     * 清晰展示会员状态信息
     */
    private fun updateVipStatus() {
        val context = requireContext()
        // isLoggedIn counts any non-null token, even an empty one, unlike the non-empty test in
        // updateUserInfo.
        val isLoggedIn = LoginActivity.getUserToken(context) != null
        val isVip = LoginActivity.isUserVip(context)
        // Branches: no token hides the label; VIP with a usable date shows the formatted expiry;
        // VIP with a null or empty date shows permanent membership; everything else, including VIP
        // with the text "null", shows not opened.
        val vipExpireDate = LoginActivity.getVipExpireDate(context)
        
        // 更新VIP状态文本
        if (!isLoggedIn) {
            // 未登录状态
            vipExpiryText?.visibility = View.GONE
        } else if (isVip && !vipExpireDate.isNullOrEmpty() && vipExpireDate != "null") {
            // 已登录且VIP有限期：全面解析服务器时间格式
            val formattedDate = try {
                // 预处理时间字符串：移除Z结尾和毫秒部分
                var processedDate = vipExpireDate.trim().replace("Z", "")
                
                // 移除毫秒部分（如.493261）
                val dotIndex = processedDate.indexOf('.')
                // Example: a value ending in 12:30:45.493261Z loses the Z, is cut at the dot to
                // end in 12:30:45, matches the T pattern and prints with minutes, ending in 12:30.
                // A dot at position 0 or no dot leaves the string whole.
                if (dotIndex > 0) {
                    processedDate = processedDate.substring(0, dotIndex)
                }
                
                // 尝试多种日期格式解析
                val inputFormats = arrayOf(
                    "yyyy-MM-dd'T'HH:mm:ss",      // ISO格式T分隔
                    "yyyy-MM-dd HH:mm:ss"         // 普通格式
                )
                
                // Stays null if neither pattern parses, which selects the fallback below.
                var parsedDate: java.util.Date? = null
                
                // 逐个尝试解析
                for (format in inputFormats) {
                    try {
                        val inputFormat = java.text.SimpleDateFormat(format, java.util.Locale.getDefault())
                        
                        // parse throws ParseException when the text does not fit, for example a
                        // space where the first pattern expects T, and the loop then tries the
                        // next pattern.
                        parsedDate = inputFormat.parse(processedDate)
                        
                        break // 成功解析，跳出循环
                    } catch (e: Exception) {
                        continue
                    }
                }
                
                // Output drops seconds, so both input shapes display the same way.
                val result = if (parsedDate != null) {
                    val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                    parsedDate.let { outputFormat.format(it) }
                } else {
                    processedDate // 解析失败，使用预处理后的字符串
                }
                result
            } catch (e: Exception) {
                // Any failure outside the per-pattern tries shows the raw stored string.
                vipExpireDate // 异常情况使用原始字符串
            }
            vipExpiryText?.text = "会员：${formattedDate ?: vipExpireDate} 到期"
            vipExpiryText?.visibility = View.VISIBLE
        } else if (isVip && (vipExpireDate.isNullOrEmpty())) {
            // 永久会员
            vipExpiryText?.text = "永久会员"
            // Reached only when isVip is true and the date is null or empty.
            vipExpiryText?.visibility = View.VISIBLE
        } else {
            // 未开通会员
            vipExpiryText?.text = "未开通会员"
            vipExpiryText?.visibility = View.VISIBLE
        }
        
        // 同时也更新VIP开通按钮的文字
        val btnOpenVip = view?.findViewById<TextView>(R.id.btnOpenVip)
        // The button stays enabled in every state; only the text and alpha change, so VIP users
        // can still open VipActivity.
        if (!isLoggedIn) {
            // 未登录用户：保持原有显示
            btnOpenVip?.text = "立即开通"
            btnOpenVip?.isEnabled = true
            btnOpenVip?.alpha = 1.0f
        } else if (isVip) {
            // 有效VIP会员：显示已开通
            btnOpenVip?.text = "已开通"
            btnOpenVip?.isEnabled = true
            btnOpenVip?.alpha = 0.9f
        } else {
            // 非VIP用户：显示立即开通
            btnOpenVip?.text = "立即开通"
            btnOpenVip?.isEnabled = true
            btnOpenVip?.alpha = 1.0f
        }
    }

    /**
     * 设置各种点击事件监听器
     */
    private fun setupListeners(view: View) {
        // 头像点击 -> 未登录时提示登录
        avatarView?.setOnClickListener {
            val context = requireContext()

            // Only signed-out taps react; a signed-in tap on the avatar does nothing.
            if (LoginActivity.getUserToken(context) == null) {
                // 未登录，提示登录
                val mainActivity = activity as? MainActivity
                mainActivity?.showLoginPrompt("WODE")
            }
        }

        // 立即开通 -> VIP页面
        view.findViewById<TextView>(R.id.btnOpenVip)?.setOnClickListener {
            // The purchase page opens regardless of login state.
            val intent = Intent(requireContext(), VipActivity::class.java)
            startActivity(intent)
        }

        // 客服服务 -> 用户反馈页面
        view.findViewById<RelativeLayout>(R.id.menuCustomerService)?.setOnClickListener {
            val intent = Intent(requireContext(), FeedbackActivity::class.java)
            startActivity(intent)
        }

        // 用户反馈 -> 功能反馈页面
        view.findViewById<RelativeLayout>(R.id.menuFeedback)?.setOnClickListener {
            val intent = Intent(requireContext(), FeedbackFormActivity::class.java)
            // The feedback form gets its type through an extra, while the customer service entry
            // opens a different activity with no extra.
            intent.putExtra("feedback_type", "feedback")
            startActivity(intent)
        }

        // 关于我们 -> 弹窗
        view.findViewById<RelativeLayout>(R.id.menuAboutUs)?.setOnClickListener {
            showAboutUsDialog()
        }

        // 隐私政策 -> 独立页面
        view.findViewById<RelativeLayout>(R.id.menuPrivacyPolicy)?.setOnClickListener {
            // The same AgreementActivity serves both agreements; only the agreement_type value
            // differs here and in the dialog.
            val intent = Intent(requireContext(), AgreementActivity::class.java)
            intent.putExtra("agreement_type", "privacy_policy")
            startActivity(intent)
        }

        // 设置 -> SettingsActivity
        view.findViewById<RelativeLayout>(R.id.menuSettings)?.setOnClickListener {
            val intent = Intent(requireContext(), SettingsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * 显示关于我们弹窗
     */
    private fun showAboutUsDialog() {
        // A null parent is passed because the dialog supplies its own container for the view.
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_about_us, null)

        // The window background is made transparent before show, so the layout's own background is
        // what appears.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        // 设置透明背景
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // 备案号点击
        dialogView.findViewById<TextView>(R.id.btnIcpRecord)?.setOnClickListener {
            Toast.makeText(requireContext(), "备案号：京ICP备12345678号-1", Toast.LENGTH_LONG).show()
        }

        // 用户协议 -> 独立页面
        dialogView.findViewById<TextView>(R.id.btnUserAgreement)?.setOnClickListener {
            // Dismissing first keeps the dialog from still being open when the user returns from
            // the agreement page.
            dialog.dismiss()
            val intent = Intent(requireContext(), AgreementActivity::class.java)
            intent.putExtra("agreement_type", "user_agreement")
            startActivity(intent)
        }

        // 隐私政策 -> 独立页面
        dialogView.findViewById<TextView>(R.id.btnPrivacyPolicy)?.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(requireContext(), AgreementActivity::class.java)
            intent.putExtra("agreement_type", "privacy_policy")
            startActivity(intent)
        }

        // 取消按钮
        dialogView.findViewById<TextView>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
    
    /**
     * 预加载VIP价格数据
     * 获取价格信息并缓存到本地
     */
    private fun preloadVipPrices() {
        // Captured before launch and reused inside the coroutine for the price cache.
        val context = requireContext()
        
        // 只有登录用户才预加载价格数据
        val userToken = LoginActivity.getUserToken(context) ?: return
        
        // 静默预加载，不显示加载动画
        lifecycleScope.launch {
            try {
                // Uses the fragment's lifecycleScope rather than the view's, so the prefetch runs
                // until the fragment itself is destroyed.
                val plans = withContext(Dispatchers.IO) {
                    var result: Map<String, com.OBRENEX.YSD.PDB.network.ApiService.VipPlan>? = null
                    
                    ApiService.getVipPlans(userToken) { response ->
                        result = response
                    }
                    
                    // 等待异步请求完成
                    Thread.sleep(1000)
                    // Like the profile request, this returns whatever the callback has stored
                    // after one second, or null.
                    result
                }
                
                // A null result writes nothing, so earlier cached prices and the old timestamp
                // stay.
                if (plans != null) {
                    // 保存到SharedPreferences
                    val prefs = context.getSharedPreferences("vip_price_cache", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    
                    // Each plan key present is stored as a price string plus name; for example, a
                    // map holding only monthly updates monthly_price and monthly_name, leaves
                    // other plans' cached values unchanged and still refreshes cache_timestamp.
                    plans["monthly"]?.let { plan ->
                        editor.putString("monthly_price", plan.price.toString())
                        editor.putString("monthly_name", plan.name)
                    }
                    
                    plans["quarterly"]?.let { plan ->
                        editor.putString("quarterly_price", plan.price.toString())
                        editor.putString("quarterly_name", plan.name)
                    }
                    
                    plans["yearly"]?.let { plan ->
                        editor.putString("yearly_price", plan.price.toString())
                        editor.putString("yearly_name", plan.name)
                    }
                    
                    plans["lifetime"]?.let { plan ->
                        editor.putString("lifetime_price", plan.price.toString())
                        editor.putString("lifetime_name", plan.name)
                    }
                    
                    // 保存缓存时间戳
                    editor.putLong("cache_timestamp", System.currentTimeMillis())
                    // apply writes to disk in the background, so the coroutine does not block on
                    // it.
                    editor.apply()
                }
                
            } catch (e: Exception) {
                // 预加载是静默操作，失败不影响用户使用
            }
        }
    }
}
