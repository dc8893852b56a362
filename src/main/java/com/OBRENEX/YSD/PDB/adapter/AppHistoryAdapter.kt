/*
 * Adapts a list of UsageHistory records into timeline rows for a RecyclerView. Each bind maps the
 * record's device type to a label and system icon, tints the row by its background flag, formats
 * the timestamp, and marks records newer than five minutes. updateData replaces the whole list and
 * forces every row to rebind, which is also the only point where freshness is recalculated.
 */
package com.OBRENEX.YSD.PDB.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.model.DeviceType
import com.OBRENEX.YSD.PDB.model.UsageHistory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppHistoryAdapter : RecyclerView.Adapter<AppHistoryAdapter.ViewHolder>() {

    /**
     * Only updateData changes this list. It holds its own copy of the caller's elements.
     */
    private val historyList = mutableListOf<UsageHistory>()
    /**
     * SimpleDateFormat is not thread-safe. Here it is used only inside onBindViewHolder.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_app_history, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val usage = historyList[position]
        val context = holder.itemView.context

        // 设置权限类型
        val (permissionName, icon) = when (usage.deviceType) {
            DeviceType.CAMERA -> "相机" to android.R.drawable.ic_menu_camera
            DeviceType.MICROPHONE -> "麦克风" to android.R.drawable.ic_btn_speak_now
            DeviceType.LOCATION -> "GPS位置" to android.R.drawable.ic_menu_mylocation
            DeviceType.GALLERY -> "存储/相册" to android.R.drawable.ic_menu_gallery
            DeviceType.CONTACTS -> "通讯录" to android.R.drawable.ic_menu_my_calendar
            DeviceType.CALL_LOG -> "通话记录" to android.R.drawable.ic_menu_call
            DeviceType.SMS -> "短信" to android.R.drawable.ic_menu_send
        }
        holder.permissionTypeText.text = permissionName
        holder.permissionIcon.setImageResource(icon)
        
        // 为后台活动设置视觉提示
        val accentColor = if (usage.isBackground) {
            context.getColor(android.R.color.holo_orange_light)
        } else {
            context.getColor(R.color.glow_tech_blue)
        }
        holder.permissionIcon.setColorFilter(accentColor)
        holder.permissionTypeText.setTextColor(accentColor)
        holder.timelineIndicator.setBackgroundColor(accentColor)

        // 设置时间戳
        holder.timestampText.text = dateFormat.format(Date(usage.timestamp))
        
        // 隐藏持续时间
        holder.durationText.visibility = View.GONE

        // 简单“新鲜度”检查的状态图标
        if (System.currentTimeMillis() - usage.timestamp < 300_000) {
            holder.statusIcon.setImageResource(android.R.drawable.presence_online)
            holder.statusIcon.setColorFilter(context.getColor(R.color.status_safe_green))
        } else {
            holder.statusIcon.setImageResource(android.R.drawable.presence_invisible)
            holder.statusIcon.setColorFilter(context.getColor(R.color.text_white_secondary))
        }
    }

    override fun getItemCount(): Int = historyList.size

    fun updateData(newList: List<UsageHistory>) {
        historyList.clear()
        historyList.addAll(newList)
        // Every visible row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Each view is looked up once per holder and then reused across binds.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val permissionIcon: ImageView = itemView.findViewById(R.id.permissionIcon)
        val permissionTypeText: TextView = itemView.findViewById(R.id.permissionTypeText)
        val timestampText: TextView = itemView.findViewById(R.id.timestampText)
        val durationText: TextView = itemView.findViewById(R.id.durationText)
        val statusIcon: ImageView = itemView.findViewById(R.id.statusIcon)
        val timelineIndicator: View = itemView.findViewById(R.id.timelineIndicator)
    }
}
