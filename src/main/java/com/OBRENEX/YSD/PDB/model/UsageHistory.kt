package com.OBRENEX.YSD.PDB.model

/**
 * 使用历史记录模型（包含前后台区分）
 */
data class UsageHistory(
    val packageName: String,
    val appName: String,
    val deviceType: DeviceType,
    val timestamp: Long,
    val duration: Int, // 使用时长
    val isBackground: Boolean = false, // 是否后台使用
    val riskLevel: String? = null // 风险等级描述
)
