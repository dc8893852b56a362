/*
 * Builds a risk-alert broadcast and sends it only to this app's own package. RiskAlertReceiver
 * reads the same extra keys, so a key renamed in one place must be renamed in the other.
 */
package com.OBRENEX.YSD.PDB.alerts

import android.content.Context
import android.content.Intent

/**
 * 高风险弹窗提醒广播器
 * 业务层通过调用 sendRiskAlert(...) 触发立即提醒。
 */
object RiskAlertNotifier {
    const val ACTION_RISK_ALERT = "com.OBRENEX.YSD.PDB.RISK_ALERT"

    /**
     * 发送风险提醒广播
     * @param title 标题，如：发现高风险隐私行为
     * @param message 内容，如：应用“某某”使用了敏感权限
     * @param riskLevel 风险等级：high/medium/low（默认high）
     * @param packageName 包名，非空时随广播附带
     * @param appName 应用名称，非空时随广播附带
     */
    fun sendRiskAlert(
        context: Context,
        title: String,
        message: String,
        riskLevel: String = "high",
        packageName: String? = null,
        appName: String? = null
    ) {
        val intent = Intent(ACTION_RISK_ALERT).apply {
            // Setting the package makes the broadcast explicit to receivers inside this app.
            setPackage(context.packageName)
            putExtra("title", title)
            putExtra("message", message)
            putExtra("risk_level", riskLevel)
            // Null or empty names are left out entirely, so receivers find no extra at all rather
            // than an empty string.
            if (!packageName.isNullOrEmpty()) {
                putExtra("package_name", packageName)
            }
            if (!appName.isNullOrEmpty()) {
                putExtra("app_name", appName)
            }
        }
        context.sendBroadcast(intent)
    }
}
