/*
 * Holds a snapshot of which of seven sensitive resources one app is using, as mutable flags. Both
 * methods read the same seven flags, so a flag changed after construction shows up in either
 * method's next result.
 */
package com.OBRENEX.YSD.PDB.model

import android.graphics.drawable.Drawable

/**
 * 应用使用情况数据模型
 */
data class AppUsage(
    val packageName: String,
    val appName: String,
    val appIcon: Drawable? = null,
    var isUsingCamera: Boolean = false,
    var isUsingMicrophone: Boolean = false,
    var isUsingLocation: Boolean = false,
    var isUsingGallery: Boolean = false,
    var isUsingContacts: Boolean = false,
    var isUsingCallLog: Boolean = false,
    var isUsingSMS: Boolean = false,
    val lastActiveTime: Long = 0L
) {
    /**
     * 获取正在使用的设备列表
     */
    fun getActiveDevices(): List<String> {
        // Labels are added in a fixed order: camera, microphone, location, gallery, contacts, call
        // log, SMS. For example, only isUsingCamera and isUsingSMS set gives ["相机", "短信"]; no
        // flags set gives an empty list.
        val devices = mutableListOf<String>()
        if (isUsingCamera) devices.add("相机")
        if (isUsingMicrophone) devices.add("麦克风")
        if (isUsingLocation) devices.add("GPS定位")
        if (isUsingGallery) devices.add("相册")
        if (isUsingContacts) devices.add("通讯录")
        if (isUsingCallLog) devices.add("通话记录")
        if (isUsingSMS) devices.add("短信")
        return devices
    }
    
    /**
     * 是否正在使用任何设备
     */
    fun isUsingAnyDevice(): Boolean {
        // True exactly when getActiveDevices() would return a non-empty list, without building
        // that list.
        return isUsingCamera || isUsingMicrophone || isUsingLocation || 
               isUsingGallery || isUsingContacts || isUsingCallLog || isUsingSMS
    }
}
