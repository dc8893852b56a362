/*
 * Maps each of seven tracked resource kinds to a label, a built-in Android drawable, an ARGB color
 * and the manifest permission that guards it. The labels are the same strings
 * AppUsage.getActiveDevices() returns for the matching flags.
 */
package com.OBRENEX.YSD.PDB.model

/**
 * 设备类型枚举
 */
enum class DeviceType(
    val displayName: String,
    val icon: Int,
    val color: Int,
    val permission: String
) {
    /**
     * A literal like 0xFFFF6B6B is a Long because it exceeds Int.MAX_VALUE, so toInt() keeps its
     * low 32 bits. The result is a negative Int whose top byte, 0xFF, is a fully opaque alpha.
     */
    CAMERA(
        displayName = "相机",
        icon = android.R.drawable.ic_menu_camera,
        color = 0xFFFF6B6B.toInt(),
        permission = android.Manifest.permission.CAMERA
    ),
    MICROPHONE(
        displayName = "麦克风",
        icon = android.R.drawable.ic_btn_speak_now,
        color = 0xFF4ECDC4.toInt(),
        permission = android.Manifest.permission.RECORD_AUDIO
    ),
    LOCATION(
        displayName = "GPS定位",
        icon = android.R.drawable.ic_menu_mylocation,
        color = 0xFF45B7D1.toInt(),
        permission = android.Manifest.permission.ACCESS_FINE_LOCATION
    ),
    GALLERY(
        displayName = "相册",
        icon = android.R.drawable.ic_menu_gallery,
        color = 0xFFFFA726.toInt(),
        permission = android.Manifest.permission.READ_EXTERNAL_STORAGE
    ),
    CONTACTS(
        displayName = "通讯录",
        icon = android.R.drawable.ic_menu_my_calendar,
        color = 0xFF9C27B0.toInt(),
        permission = android.Manifest.permission.READ_CONTACTS
    ),
    CALL_LOG(
        displayName = "通话记录",
        icon = android.R.drawable.ic_menu_call,
        color = 0xFF4CAF50.toInt(),
        permission = android.Manifest.permission.READ_CALL_LOG
    ),
    SMS(
        displayName = "短信",
        icon = android.R.drawable.ic_dialog_email,
        color = 0xFF2196F3.toInt(),
        permission = android.Manifest.permission.READ_SMS
    )
}
