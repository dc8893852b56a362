package com.OBRENEX.YSD.PDB.util

import com.OBRENEX.YSD.PDB.model.AppUsage
import com.OBRENEX.YSD.PDB.model.DeviceType

/**
 * The list follows the flag order here, holds each type at most once, and is empty when no flag is
 * set.
 */
fun AppUsage.getActivePermissions(): List<DeviceType> {
    return mutableListOf<DeviceType>().apply {
        if (isUsingCamera) add(DeviceType.CAMERA)
        if (isUsingMicrophone) add(DeviceType.MICROPHONE)
        if (isUsingLocation) add(DeviceType.LOCATION)
        if (isUsingGallery) add(DeviceType.GALLERY)
        if (isUsingContacts) add(DeviceType.CONTACTS)
        if (isUsingCallLog) add(DeviceType.CALL_LOG)
        if (isUsingSMS) add(DeviceType.SMS)
    }
}
