/*
 * Thin wrapper over AccessibilityMonitorService's static running check. start only logs whether
 * the service is up, and stop only logs, so neither one starts, stops or stores anything.
 * isAvailable returns the same check as a Boolean.
 */
package com.OBRENEX.YSD.PDB.detector

import android.content.Context
import android.util.Log
import com.OBRENEX.YSD.PDB.service.AccessibilityMonitorService

/**
 * 无障碍检测器（管理层）
 * 
 * 职责：
 * - 检查 AccessibilityMonitorService 的运行状态
 * - 提供统一的启动/停止接口
 * 
 * 实际检测逻辑由 AccessibilityMonitorService 实现
 */
class AccessibilityDetector(private val context: Context) {
    
    private val TAG = "AccessibilityDetector"
    
    /**
     * 启动无障碍检测
     * 实际上是确认 AccessibilityMonitorService 可用
     */
    fun start() {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "🚀 无障碍检测器启动")
        Log.d(TAG, "🎯 使用 AccessibilityService")
        Log.d(TAG, "⚡ 实时检测 (最高精度)")
        Log.d(TAG, "════════════════════════════════════════")
        
        // 检查服务是否运行
        val isRunning = try {
            // Any exception from the check counts as not running.
            AccessibilityMonitorService.isServiceRunning()
        } catch (e: Exception) {
            false
        }
        
        // Only the log level and text differ between the two branches; the caller gets no result
        // back.
        if (isRunning) {
            Log.d(TAG, "✅ AccessibilityMonitorService 正在运行")
            Log.d(TAG, "✅ 无障碍检测器已就绪")
        } else {
            Log.e(TAG, "❌ AccessibilityMonitorService 未运行")
            Log.e(TAG, "⚠️ 无障碍检测器无法工作！")
        }
    }
    
    /**
     * 停止无障碍检测
     */
    fun stop() {
        Log.d(TAG, "🛑 无障碍检测器停止")
    }
    
    /**
     * 检查是否可用
     */
    fun isAvailable(): Boolean {
        // Unlike start, this returns the check's result instead of logging it, with exceptions
        // again read as false.
        return try {
            AccessibilityMonitorService.isServiceRunning()
        } catch (e: Exception) {
            false
        }
    }
}
