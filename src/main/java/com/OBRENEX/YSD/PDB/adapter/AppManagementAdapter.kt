/*
 * Turns one AppUsage into a list of permission rows, each with an icon, a label, a fixed status
 * and a revoke button. The list is built once in init from seven boolean flags, in a fixed order.
 * No method rebuilds it, so a changed AppUsage needs a new adapter. A revoke tap passes the row's
 * Android permission string to onRevokeClick, which the caller supplies.
 */
package com.OBRENEX.YSD.PDB.adapter

import android.Manifest
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.model.AppUsage

class AppManagementAdapter(
    private val appUsage: AppUsage,
    private val onRevokeClick: (String) -> Unit
) : RecyclerView.Adapter<AppManagementAdapter.ViewHolder>() {

    // 将 AppUsage 转换为权限项列表以供显示
    private val permissions = mutableListOf<PermissionItem>()

    /**
     * permission holds the manifest permission string given to onRevokeClick, and icon holds a
     * drawable resource id.
     */
    data class PermissionItem(
        val name: String,
        val permission: String,
        val icon: Int
    )

    /**
     * Rows are added in this order: camera, microphone, location, gallery, contacts, call log,
     * SMS. With only the microphone and SMS flags true, microphone is row 0 and SMS is row 1. With
     * no flags true, the list shows nothing.
     */
    init {
        // 基于 AppUsage 构建权限列表
        if (appUsage.isUsingCamera) {
            permissions.add(PermissionItem("相机", Manifest.permission.CAMERA, android.R.drawable.ic_menu_camera))
        }
        if (appUsage.isUsingMicrophone) {
            permissions.add(PermissionItem("麦克风", Manifest.permission.RECORD_AUDIO, android.R.drawable.ic_btn_speak_now))
        }
        if (appUsage.isUsingLocation) {
            permissions.add(PermissionItem("GPS定位", Manifest.permission.ACCESS_FINE_LOCATION, android.R.drawable.ic_menu_mylocation))
        }
        if (appUsage.isUsingGallery) {
            // Each row maps to exactly one permission string. Gallery, for example, maps only to
            // READ_EXTERNAL_STORAGE.
            permissions.add(PermissionItem("相册", Manifest.permission.READ_EXTERNAL_STORAGE, android.R.drawable.ic_menu_gallery))
        }
        if (appUsage.isUsingContacts) {
            permissions.add(PermissionItem("通讯录", Manifest.permission.READ_CONTACTS, android.R.drawable.ic_menu_my_calendar))
        }
        if (appUsage.isUsingCallLog) {
            permissions.add(PermissionItem("通话记录", Manifest.permission.READ_CALL_LOG, android.R.drawable.ic_menu_call))
        }
        if (appUsage.isUsingSMS) {
            permissions.add(PermissionItem("短信", Manifest.permission.READ_SMS, android.R.drawable.ic_dialog_email))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_permission_management, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val permission = permissions[position]
        holder.bind(permission)
    }

    override fun getItemCount(): Int = permissions.size

    /**
     * It is an inner class so it can call the enclosing adapter's onRevokeClick.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val icon: ImageView = itemView.findViewById(R.id.permissionIcon)
        private val name: TextView = itemView.findViewById(R.id.permissionName)
        private val status: TextView = itemView.findViewById(R.id.permissionStatus)
        private val revokeButton: Button = itemView.findViewById(R.id.revokeButton)

        fun bind(permission: PermissionItem) {
            icon.setImageResource(permission.icon)
            name.text = permission.name
            
            // 显示已授权状态
            status.text = "已授权"
            // Every row gets the same status text and red colour, and both are set on each bind.
            status.setTextColor(itemView.context.getColor(android.R.color.holo_red_dark))

            // 设置撤销按钮点击
            revokeButton.setOnClickListener {
                onRevokeClick(permission.permission)
            }
        }
    }
}
