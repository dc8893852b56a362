package com.OBRENEX.YSD.PDB.model

/**
 * 设备状态数据模型
 */
data class DeviceStatus(
    val deviceType: DeviceType,
    val isActive: Boolean,
    val activeAppsCount: Int,
    val activeApps: List<AppUsage>
)
