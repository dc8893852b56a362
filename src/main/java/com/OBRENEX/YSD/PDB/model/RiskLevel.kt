package com.OBRENEX.YSD.PDB.model

/**
 * 风险等级枚举
 * - level: 风险等级数值（0-4）
 * - iconRes: 图标资源文件名（可在UI层转换为资源ID）
 * - statusText: 状态描述文本
 */
enum class RiskLevel(
    val level: Int,
    val iconRes: String,  // 使用字符串表示资源名称
    val statusText: String,
    val textColor: String,  // 使用字符串表示颜色值
    val textWidth: Int  // 文本宽度
) {
    /**
     * 保护未开启 - 用户未开启应用保护功能
     */
    NOT_PROTECTED(
        level = 0,
        iconRes = "di_0",
        statusText = "当前状态:保护未开启",
        textColor = "#ffff2200",
        textWidth = 130
    ),
    
    /**
     * 安全 - 所有后台权限都处于拒绝状态
     */
    SAFE(
        level = 1,
        iconRes = "di_1",
        statusText = "当前状态:安全",
        textColor = "#ff46ff7d",
        textWidth = 130
    ),
    
    /**
     * 低风险 - 只有一个后台权限处于允许状态
     */
    LOW_RISK(
        level = 2,
        iconRes = "di_2",
        statusText = "当前状态:发现低风险",
        textColor = "#ff46ff7d",
        textWidth = 130
    ),
    
    /**
     * 中高风险 - 有多个后台权限处于允许状态
     */
    MEDIUM_HIGH_RISK(
        level = 3,
        iconRes = "di_3",
        statusText = "当前状态:发现中高风险",
        textColor = "#ffff8000",
        textWidth = 144
    ),
    
    /**
     * 高风险 - 前台权限处于静默授权状态
     */
    HIGH_RISK(
        level = 4,
        iconRes = "di_4",
        statusText = "当前状态:发现高风险",
        textColor = "#ffff2200",
        textWidth = 130
    );
    
    companion object {
        /**
         * 根据风险等级数值获取对应的RiskLevel
         */
        fun fromLevel(level: Int): RiskLevel {
            // Any value outside 0 to 4 (for example -1 or 5) falls back to NOT_PROTECTED rather
            // than throwing.
            return values().find { it.level == level } ?: NOT_PROTECTED
        }
        
        /**
         * 根据权限状态计算风险等级
         * @param backgroundPermissionCount 后台权限允许数量
         * @param foregroundPermissionCount 前台权限处于静默授权的数量
         * @param isProtectionEnabled 是否开启保护
         * @return 计算得到的风险等级
         */
        fun calculateRiskLevel(
            backgroundPermissionCount: Int,
            foregroundPermissionCount: Int = 0,
            isProtectionEnabled: Boolean = true
        ): RiskLevel {
            // The protection check comes first, so a disabled state overrides any permission
            // counts.
            if (!isProtectionEnabled) {
                return NOT_PROTECTED
            }
            
            // Any silently granted foreground permission gives HIGH_RISK. Otherwise zero or
            // negative backgroundPermissionCount gives SAFE, 1 gives LOW_RISK, and 2 or more gives
            // MEDIUM_HIGH_RISK.
            return when {
                // 前台权限处于静默授权状态
                foregroundPermissionCount > 0 -> HIGH_RISK

                // 所有后台权限都拒绝
                backgroundPermissionCount <= 0 && foregroundPermissionCount >= 0 -> SAFE
                
                // 只有一个后台权限允许
                backgroundPermissionCount == 1 -> LOW_RISK
                
                // 有多个后台权限允许
                backgroundPermissionCount >= 2 -> MEDIUM_HIGH_RISK

                else -> SAFE
            }
        }
    }
}
