/*
 * Takes snapshots of camera, microphone and location state, and finds which installed apps request
 * or hold those permissions, using system services on the calling thread. Most checks are one-shot
 * reads. checkCameraCallback instead registers an availability listener on the main looper and
 * removes it after five seconds. getRecentlyActiveApps combines getAppsWithPermission with
 * isAppUsingPermission, which first checks the grant through PackageManager and then consults
 * AppOps. Exceptions in the AppOps and camera-listing paths are caught and become false or a
 * partial result.
 */
package com.OBRENEX.YSD.PDB.utils

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper

object PermissionChecker {

    /**
     * 检查相机是否正在使用
     */
    fun isCameraInUse(context: Context): Map<String, Boolean> {
        val result = mutableMapOf<String, Boolean>()
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        try {
            val cameraIds = cameraManager.cameraIdList
            for (cameraId in cameraIds) {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)

                // Devices with several back or front lenses map to the same name, so later IDs
                // overwrite earlier entries in the map.
                val cameraName = when (lensFacing) {
                    CameraCharacteristics.LENS_FACING_BACK -> "后置相机"
                    CameraCharacteristics.LENS_FACING_FRONT -> "前置相机"
                    else -> "相机 $cameraId"
                }

                // 设置初始状态，实际状态需要通过回调获取
                result[cameraName] = false
            }
        } catch (e: Exception) {
            // On failure, the entries gathered before the exception are still returned.
            e.printStackTrace()
        }
        return result
    }

    /**
     * 获取当前正在录音的应用
     */
    fun getActiveAudioRecordings(context: Context): List<AudioRecordingConfiguration> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.activeRecordingConfigurations
    }

    /**
     * 检查麦克风是否正在使用
     */
    fun checkMicrophoneUsage(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 检查音频模式
        val mode = audioManager.mode
        // Returns true when the audio mode is ringtone, in-call or communication, even with no
        // capture running, or when any recording configuration is active.
        return mode == AudioManager.MODE_RINGTONE ||
                mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION ||
                audioManager.activeRecordingConfigurations.isNotEmpty()
    }

    /**
     * 检查当前位置权限使用情况
     */
    fun checkLocationUsage(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // isLocationEnabled exists from API 28; older releases count location as on when either
        // the GPS or the network provider is enabled. The result reports whether location is
        // switched on, not whether any app is using it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * 获取所有拥有特定权限的应用
     */
    fun getAppsWithPermission(context: Context, permission: String): List<String> {
        val packageManager = context.packageManager
        // With GET_PERMISSIONS, each PackageInfo carries requestedPermissions. On newer Android,
        // package visibility rules can limit which packages this returns.
        val packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)

        val apps = mutableListOf<String>()
        for (pkg in packages) {
            val permissions = pkg.requestedPermissions
            // requestedPermissions is null for packages that request nothing. A match here means
            // the permission is requested, not necessarily granted.
            if (permissions != null && permissions.contains(permission)) {
                apps.add(pkg.packageName)
            }
        }
        return apps
    }

    /**
     * 检查应用是否正在使用特定权限（后台）
     */
    fun isAppUsingPermission(context: Context, packageName: String, permission: String): Boolean {
        return try {
            val packageManager = context.packageManager
            val permissionStatus = packageManager.checkPermission(permission, packageName)

            // 已授予权限时再通过 AppOps 检查
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                checkAppOpsPermission(context, packageName, permission)
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun checkAppOpsPermission(context: Context, packageName: String, permission: String): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Only these four permissions have a matching AppOps op; any other permission returns
        // false without a lookup.
        val op = when (permission) {
            Manifest.permission.ACCESS_FINE_LOCATION -> AppOpsManager.OPSTR_FINE_LOCATION
            Manifest.permission.ACCESS_COARSE_LOCATION -> AppOpsManager.OPSTR_COARSE_LOCATION
            Manifest.permission.CAMERA -> AppOpsManager.OPSTR_CAMERA
            Manifest.permission.RECORD_AUDIO -> AppOpsManager.OPSTR_RECORD_AUDIO
            else -> return false
        }

        return try {
            val uid = context.packageManager.getApplicationInfo(packageName, 0).uid
            // From API 29, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow. Both
            // return a mode instead of throwing when access is denied.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(op, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(op, uid, packageName)
            }
            // Only MODE_ALLOWED counts, so modes such as foreground-only, ignored or errored give
            // false. The result reflects the permission state, not active use.
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检测相机使用状态（需要回调）
     */
    fun checkCameraCallback(context: Context, callback: (Boolean) -> Unit) {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val handler = Handler(Looper.getMainLooper())

        val availabilityCallback = object : CameraManager.AvailabilityCallback() {
            override fun onCameraAvailable(cameraId: String) {
                super.onCameraAvailable(cameraId)
                // On registration, availability is reported for each camera ID, and later changes
                // also arrive per ID. The callback can therefore run several times with mixed
                // values.
                callback(false)  // 相机可用，未被使用
            }

            override fun onCameraUnavailable(cameraId: String) {
                super.onCameraUnavailable(cameraId)
                callback(true)   // 相机不可用，正在被使用
            }
        }

        cameraManager.registerAvailabilityCallback(availabilityCallback, handler)

        // 5 秒后注销回调
        handler.postDelayed({
            // After this runs, the caller receives no further updates. Within the five seconds,
            // the callback may fire any number of times.
            cameraManager.unregisterAvailabilityCallback(availabilityCallback)
        }, 5000)
    }

    /**
     * 获取最近使用权限的应用
     */
    fun getRecentlyActiveApps(context: Context, durationMillis: Long): List<String> {
        // Entries are formatted as package:camera, package:microphone or package:location, so one
        // package can appear up to three times.
        val result = mutableListOf<String>()

        // 获取拥有相机、麦克风、位置权限的应用
        val cameraApps = getAppsWithPermission(context, Manifest.permission.CAMERA)
        // Each getAppsWithPermission call rescans all installed packages. The method therefore
        // performs three full scans plus one AppOps check per matching app.
        val micApps = getAppsWithPermission(context, Manifest.permission.RECORD_AUDIO)
        val locationApps = getAppsWithPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

        // 检查哪些应用在使用权限
        for (app in cameraApps) {
            if (isAppUsingPermission(context, app, Manifest.permission.CAMERA)) {
                result.add("$app:camera")
            }
        }
        for (app in micApps) {
            if (isAppUsingPermission(context, app, Manifest.permission.RECORD_AUDIO)) {
                result.add("$app:microphone")
            }
        }
        for (app in locationApps) {
            if (isAppUsingPermission(context, app, Manifest.permission.ACCESS_FINE_LOCATION)) {
                result.add("$app:location")
            }
        }

        return result
    }
}
