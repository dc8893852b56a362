/*
 * Decides whether the user may use VIP features, using the VIP and trial flags and expiry strings
 * read through LoginActivity, and shows AlertDialogs that open VipActivity. Every expiry string
 * goes through sanitizeAndParse, and a null result counts as no expiry: VIP then never expires and
 * a flagged trial stays active. hasVipOrTrial combines both checks, and checkAndRequireVip and the
 * reminder build their dialogs on these same checks.
 */
package com.OBRENEX.YSD.PDB.utils

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.OBRENEX.YSD.PDB.LoginActivity
import com.OBRENEX.YSD.PDB.VipActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object VipHelper {

    /**
     * Empty input, null and the literal text "null" count as missing. Otherwise every 'Z' is
     * removed and anything from the first dot on is cut off, so a value with fractional seconds
     * becomes plain yyyy-MM-dd'T'HH:mm:ss. It is parsed in the device's default time zone, with a
     * space-separated pattern as fallback. Input that neither pattern parses returns null, which
     * callers read as no expiry.
     */
    private fun sanitizeAndParse(expire: String?): Date? {
        if (expire == null || expire.isEmpty() || expire == "null") return null
        var s = expire
        try {
            s = expire.trim().replace("Z","")
            val dot = s.indexOf('.')
            if (dot > 0) s = s.substring(0, dot)
        } catch (_: Exception) {}
        return try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(s)
        } catch (_: Exception) {
            try { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(s) } catch (_: Exception) { null }
        }
    }
    
    /**
     * 检查用户是否拥有有效的VIP会员权限
     * @param context 上下文
     * @return true=有有效VIP, false=无VIP或已过期
     */
    fun hasValidVip(context: Context): Boolean {
        // The VIP flag is checked first. An unreadable expiry string then leaves the VIP valid,
        // because isVipExpired treats null as permanent.
        if (!LoginActivity.isUserVip(context)) {
            return false
        }
        return !isVipExpired(context)
    }

    /**
     * 检查用户是否在试用期内
     * @param context 上下文
     * @return true=处于试用期, false=无试用或已过期
     */
    fun hasActiveTrial(context: Context): Boolean {
        // 先检查 trialActive 标记
        if (!LoginActivity.isTrialActive(context)) {
            Log.d("VipHelper", "hasActiveTrial: trialActive=false, 返回false")
            return false
        }
        
        // 如果标记为 true，检查试用是否已过期
        val expireDateStr = LoginActivity.getTrialExpireDate(context)
        // The trial expiry uses the same parser, so a missing or unparseable date keeps a flagged
        // trial active.
        val expireDate = sanitizeAndParse(expireDateStr)
        
        if (expireDate == null) {
            // 没有过期时间，假设试用还有效
            Log.d("VipHelper", "hasActiveTrial: expireDate=null, 返回true")
            return true
        }
        
        val now = Date()
        // before is strict, so the trial has already ended at the exact expiry instant.
        val isActive = now.before(expireDate)
        Log.d("VipHelper", "hasActiveTrial: expireDate=$expireDate, now=$now, isActive=$isActive")
        return isActive
    }

    /**
     * 检查用户是否拥有VIP或试用权限（任意一种即可）
     * @param context 上下文
     * @return true=有VIP或试用, false=都没有
     */
    fun hasVipOrTrial(context: Context): Boolean {
        // The check short-circuits, so the trial is only read when there is no valid VIP.
        return hasValidVip(context) || hasActiveTrial(context)
    }
    
    /**
     * 检查VIP是否已过期
     * @param context 上下文
     * @return true=已过期, false=未过期或永久有效
     */
    fun isVipExpired(context: Context): Boolean {
        val expireDateStr = LoginActivity.getVipExpireDate(context)
        val expireDate = sanitizeAndParse(expireDateStr)

        if (expireDate == null) {
            // 没有过期时间，假设永久有效
            return false
        }

        val now = Date()
        // after is strict, so at the exact expiry instant the VIP still counts as valid.
        return now.after(expireDate)
    }
    
    /**
     * 获取VIP剩余天数
     * @param context 上下文
     * @return 剩余天数，-1表示永久会员或未设置
     */
    fun getVipRemainingDays(context: Context): Int {
        val expireDateStr = LoginActivity.getVipExpireDate(context)
        val expireDate = sanitizeAndParse(expireDateStr)
        
        if (expireDate == null) {
            return -1 // 永久会员
        }
        
        val now = Date()
        val diff = expireDate.time - now.time
        // One day is 86,400,000 ms, and integer division drops partial days. For example, 36 hours
        // left gives 1 and 20 hours left gives 0.
        return (diff / (1000 * 60 * 60 * 24)).toInt()
    }
    
    /**
     * 显示VIP权限不足的提示对话框
     * @param context 上下文
     * @param message 自定义提示信息
     */
    fun showVipRequiredDialog(context: Context, message: String? = null) {
        val isVip = LoginActivity.isUserVip(context)
        val isExpired = isVipExpired(context)
        
        val title: String
        val defaultMessage: String
        
        // Order matters: a missing flag wins over expiry. The else case only applies to a flagged,
        // unexpired VIP, which checkAndRequireVip never sends here because that user already has
        // access.
        when {
            !isVip -> {
                title = "需要开通VIP"
                defaultMessage = "此功能需要VIP会员权限。\n\n立即开通VIP，享受完整的隐私保护功能！"
            }
            isExpired -> {
                title = "VIP已过期"
                defaultMessage = "您的VIP会员已过期。\n\n续费VIP，继续享受隐私保护服务！"
            }
            else -> {
                title = "需要VIP权限"
                defaultMessage = "此功能需要VIP会员权限。"
            }
        }
        
        // A caller's message replaces only the body text; the title still follows the VIP state.
        val displayMessage = message ?: defaultMessage
        
        // The positive button starts VipActivity from the same context. The negative button has a
        // null listener, so it just closes the dialog.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(displayMessage)
            .setPositiveButton("立即开通") { _, _ ->
                context.startActivity(Intent(context, VipActivity::class.java))
            }
            .setNegativeButton("稍后再说", null)
            .setCancelable(true)
            .show()
    }
    
    /**
     * 显示VIP即将到期的提示对话框
     * @param context 上下文
     * @param daysThreshold 触发提示的天数阈值（默认7天）
     */
    fun showVipExpiringReminderIfNeeded(context: Context, daysThreshold: Int = 7) {
        if (!LoginActivity.isUserVip(context)) return
        
        val remainingDays = getVipRemainingDays(context)
        // The day count truncates toward zero: a VIP that lapsed under a day ago gets 0 and one that
        // lapsed a day ago gets -1 (the permanent value), so the expiry itself decides "expired".
        val expired = isVipExpired(context)
        // With the default threshold of 7, 8 days left returns without a dialog and 7 days left
        // shows one. An unexpired VIP with under a day left is shown as 0 days.
        if (!expired && (remainingDays == -1 || remainingDays > daysThreshold)) {
            return // 永久会员或剩余天数超过阈值，不提示
        }
        
        if (expired) {
            // 已过期
            AlertDialog.Builder(context)
                .setTitle("VIP已过期")
                .setMessage("您的VIP会员已过期，监测功能已停用。\n\n立即续费，继续享受隐私保护！")
                .setPositiveButton("立即续费") { _, _ ->
                    context.startActivity(Intent(context, VipActivity::class.java))
                }
                .setNegativeButton("稍后再说", null)
                .setCancelable(true)
                .show()
        } else {
            // 即将到期
            AlertDialog.Builder(context)
                .setTitle("VIP即将到期")
                .setMessage("您的VIP会员还有 $remainingDays 天到期。\n\n及时续费，避免服务中断！")
                .setPositiveButton("立即续费") { _, _ ->
                    context.startActivity(Intent(context, VipActivity::class.java))
                }
                .setNegativeButton("稍后再说", null)
                .setCancelable(true)
                .show()
        }
    }
    
    /**
     * 检查VIP权限，如果无权限则显示提示
     * @param context 上下文
     * @param message 自定义提示信息
     * @return true=有权限, false=无权限（已显示提示）
     */
    fun checkAndRequireVip(context: Context, message: String? = null): Boolean {
        // 检查是否有有效 VIP 或活跃试用
        val hasVip = hasVipOrTrial(context)
        // The dialog is shown before false is returned, so callers only need to stop their action.
        if (!hasVip) {
            showVipRequiredDialog(context, message)
            return false
        }
        return true
    }
}
