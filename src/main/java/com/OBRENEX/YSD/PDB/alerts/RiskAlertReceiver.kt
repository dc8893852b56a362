/*
 * Turns a risk-alert broadcast into a high-importance system notification. It drops any level
 * other than "high", creates a channel with vibration, red light and the default notification
 * sound, then posts the notification under a time-based id. The channel is created again on every
 * broadcast under the same id, and Android keeps an existing channel's first sound and vibration
 * settings.
 */
package com.OBRENEX.YSD.PDB.alerts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat

/**
 * 弹窗提醒广播接收器
 * 收到广播后发出“弹窗式”系统通知（高优先级+强提醒+振动/灯光）。
 */
class RiskAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title")
        val message = intent.getStringExtra("message")
        // A missing level counts as high, so broadcasts without risk_level still raise a
        // notification.
        val riskLevel = intent.getStringExtra("risk_level") ?: "high"

        // 仅处理高风险
        if (!riskLevel.equals("high", ignoreCase = true)) return

        // 创建强提醒通道（Android O+）
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "risk_alerts_v2"
        val channelName = "风险提醒(强提示)"
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "高风险行为弹窗提醒"
            enableVibration(true)
            // 更强烈的振动模式：起始延迟 0，随后交替
            vibrationPattern = longArrayOf(0, 300, 200, 300)
            enableLights(true)
            lightColor = Color.RED
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // 设置默认通知音
        try {
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            channel.setSound(alarmUri, audioAttrs)
        } catch (_: Exception) {}
        manager.createNotificationChannel(channel)

        // 显示“弹窗式”通知，不依赖小灯或下拉面板
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title ?: "发现高风险隐私行为")
            // 正文为广播带来的说明（应用与行为）
            .setContentText(message ?: "")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)

        // 额外着色以提升可见度（不同系统会使用强调色）
        if (riskLevel.equals("high", ignoreCase = true)) {
            builder.setColor(Color.RED)
        }

        // The remainder always fits in an Int, so toInt() cannot overflow; for example 2147483648
        // % 2147483647 is 1. Two alerts in the same millisecond share an id, so the second
        // replaces the first.
        val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        manager.notify(notificationId, builder.build())
    }
}
