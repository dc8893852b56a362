/*
 * Receives WeChat payment results. onCreate hands the launching intent to the WeChat SDK, which
 * calls back onReq or onResp on this activity. onResp shows a toast for each pay result code. On
 * success it opens VipActivity with a show_success extra. When a user token exists, that jump
 * waits for two chained ApiService callbacks, first the latest paid order and then the profile,
 * and happens only if both results are non-null.
 */
package com.OBRENEX.YSD.PDB.wxapi

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.VipActivity
import com.OBRENEX.YSD.PDB.network.ApiService
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null app id is passed here, and handleIntent parses the incoming intent and dispatches
        // it to onReq or onResp on this handler.
        val api = WXAPIFactory.createWXAPI(this, null)
        api.handleIntent(intent, this)
    }
    
    /**
     * Requests sent from WeChat are not processed; the activity simply closes.
     */
    override fun onReq(req: BaseReq) {
        // 接收到微信请求时的回调
        finish()
    }
    
    override fun onResp(resp: BaseResp) {
        // Every assignment below sets this to true, so the closing finish() is reached on every
        // path.
        var shouldFinish = true
        // 微信支付返回结果
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 0 is success and -1 to -4 get their own messages; any other code is shown raw, so -5
            // shows "错误码: -5".
            when (resp.errCode) {
                 0 -> {
                    Toast.makeText(this, "微信支付成功", Toast.LENGTH_SHORT).show()
                    
                    val token = LoginActivity.getUserToken(this)
                    if (!token.isNullOrEmpty()) {
                        ApiService.getLatestPaidOrder(token) { order ->
                            order?.let {
                                // 同步 Profile 获取最新会员数据
                                ApiService.getUserProfile(token) { userProfile, _ ->
                                    userProfile?.let {
                                        // VIP and trial flags and their expiry dates from the
                                        // profile are saved before VipActivity is started.
                                        LoginActivity.updateMembershipInfo(
                                            this,
                                            it.is_vip,
                                            it.vip_expire_date,
                                            it.trial_active,
                                            it.trial_expire_date
                                        )
                                        
                                        // 跳转至 VipActivity 并带标志
                                        val intent = Intent(this, VipActivity::class.java).apply {
                                            putExtra("show_success", true)
                                            // CLEAR_TOP with SINGLE_TOP reuses an existing
                                            // VipActivity, removing activities above it and
                                            // delivering this intent to its onNewIntent instead of
                                            // creating another instance.
                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        }
                                        startActivity(intent)
                                        shouldFinish = true
                                    }
                                }
                            }
                        }
                    } else {
                        // 没有 Token 时也跳转
                        val intent = Intent(this@WXPayEntryActivity, VipActivity::class.java).apply {
                            putExtra("show_success", true)
                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                        startActivity(intent)
                        shouldFinish = true
                    }
                }
                -1 -> {
                    Toast.makeText(this, "微信支付失败：系统错误或签名/参数异常", Toast.LENGTH_SHORT).show()
                }
                -2 -> {
                    Toast.makeText(this, "已取消微信支付", Toast.LENGTH_SHORT).show()
                }
                -3 -> {
                    Toast.makeText(this, "微信支付失败：发送失败", Toast.LENGTH_SHORT).show()
                }
                -4 -> {
                    Toast.makeText(this, "微信支付失败：授权被拒绝", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    Toast.makeText(this, "微信支付失败：错误码: ${resp.errCode}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        if (shouldFinish) {
            // 该 Activity 仅作用于微信回调，处理完毕后关闭
            finish()
        }
    }

    /**
     * Shows a non-cancelable success dialog; its only button opens MainActivity with redirect_tab
     * "WODE" and then closes this activity.
     */
    private fun showSuccessAndGoMy() {
        AlertDialog.Builder(this)
            .setTitle("支付成功")
            .setMessage("恭喜您成为VIP会员！\n现在可以享受所有会员特权了。")
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                val intent = Intent(this, MainActivity::class.java).apply {
                    putExtra("redirect_tab", "WODE")
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(intent)
                finish()
            }
            .create()
            .show()
    }
}
