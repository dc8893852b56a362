package com.OBRENEX.YSD.PDB.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.OBRENEX.YSD.PDB.MainActivity
import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.databinding.FragmentToukuiBinding
import com.OBRENEX.YSD.PDB.util.ProtectionManager

/**
 * Peeping-protection tab. The on/off state belongs to MainActivity's protectionManager and is read
 * back on every refresh; isProtectionEnabled only caches it between refreshes.
 *
 * Once the user has started protection and PEEPING is really on (the start may be held up by the
 * login, VIP or usage-access gates and finish later), the fragment asks for CAMERA and shows a
 * Camera2 preview in cameraPreviewCard. The camera runs only while this tab is resumed: onPause and
 * onDestroyView close it, onResume reopens it if the user still wants it.
 *
 * Camera state as shown: cameraPreviewCard is visible and cameraStatusText says "相机预览中" exactly
 * while a CameraDevice is open; otherwise the card is gone and the text is "相机未开启", or
 * "未获得相机权限" after CAMERA was denied.
 */
class ToukuiProtectionFragment : Fragment() {

    private var _binding: FragmentToukuiBinding? = null

    private var isProtectionEnabled = false

    // Camera callbacks are delivered on the main thread, so every camera field below is only
    // touched from one thread.
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set by the start click; cleared when the user closes the camera, stops protection, denies
     * CAMERA or the camera fails. While set, each refresh opens the camera if PEEPING is on.
     */
    private var cameraWanted = false
    private var permissionRequestPending = false
    private var useFrontCamera = true

    /** Callback of the openCamera call still in flight; a device delivered to any other is stale. */
    private var openingCallback: CameraDevice.StateCallback? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewSurface: Surface? = null

    companion object {
        private const val TAG = "ToukuiProtection"
        private const val PREF_NAME = "toukui_protection_prefs"
        private const val KEY_PROTECTION_ENABLED = "protection_enabled"

        private const val STATUS_CLOSED = "相机未开启"
        private const val STATUS_PREVIEW = "相机预览中"
        private const val STATUS_NO_PERMISSION = "未获得相机权限"
    }

    // Registered at construction, as the Activity Result API requires.
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionRequestPending = false
            if (granted) {
                // Opens the camera now if resumed; otherwise the coming onResume does.
                updateUI()
            } else {
                cameraWanted = false
                showCameraState(STATUS_NO_PERMISSION)
            }
        }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // The device may have opened before the texture existed; the session starts here then.
            startPreview()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // The session draws into this texture, so the preview cannot outlive it.
            if (releaseCamera()) showCameraState(STATUS_CLOSED)
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    // 使用量更新广播接收器：监控服务每轮检测后发送，保护开关状态随之刷新
    private val usageUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.OBRENEX.YSD.PDB.UPDATE_USAGE") {
                updateUI()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentToukuiBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = _binding ?: return

        binding.cameraPreview.surfaceTextureListener = surfaceTextureListener
        showCameraState(STATUS_CLOSED)

        setupListeners(binding)
        updateUI()
    }

    private fun setupListeners(binding: FragmentToukuiBinding) {
        binding.btnStartProtection.setOnClickListener {
            val mainActivity = activity as? MainActivity
            val enabled = mainActivity?.protectionManager
                ?.isProtectionEnabled(ProtectionManager.ProtectionType.PEEPING) == true

            if (enabled) {
                mainActivity?.stopMonitoring(ProtectionManager.ProtectionType.PEEPING)
                cameraWanted = false
                releaseCamera()
                showCameraState(STATUS_CLOSED)
                isProtectionEnabled = false
                saveState()
                updateUI()
            } else {
                // startMonitoring applies the login, VIP and usage-access gates itself, so PEEPING
                // may still be off afterwards. The camera follows on the first refresh that sees it
                // on: right below, on the UPDATE_USAGE broadcast, or in onResume.
                cameraWanted = true
                mainActivity?.startMonitoring(ProtectionManager.ProtectionType.PEEPING)
                updateUI()
            }
        }

        binding.btnSwitchCamera.setOnClickListener {
            val manager = cameraManager()
            val frontId = manager?.let { findCameraId(it, CameraCharacteristics.LENS_FACING_FRONT) }
            val backId = manager?.let { findCameraId(it, CameraCharacteristics.LENS_FACING_BACK) }
            if (frontId == null || backId == null) {
                val hasAnyCamera = try {
                    manager?.cameraIdList?.isNotEmpty() == true
                } catch (e: CameraAccessException) {
                    false
                }
                toast(if (hasAnyCamera) "只有一个摄像头" else "未检测到摄像头")
                return@setOnClickListener
            }

            useFrontCamera = !useFrontCamera
            toast(if (useFrontCamera) "已切换到前置摄像头" else "已切换到后置摄像头")
            // A closed camera only remembers the choice for its next opening.
            if (releaseCamera()) openCamera()
        }

        binding.btnCloseCamera.setOnClickListener {
            cameraWanted = false
            releaseCamera()
            showCameraState(STATUS_CLOSED)
        }
    }

    /**
     * Falls back to "off" when the host is not MainActivity. Ends by bringing the camera in line
     * with the protection state.
     */
    private fun updateUI() {
        if (!isAdded) return
        val binding = _binding ?: return

        isProtectionEnabled = (activity as? MainActivity)?.protectionManager
            ?.isProtectionEnabled(ProtectionManager.ProtectionType.PEEPING) ?: false

        // Relies on child order: icon at index 0, text at index 1.
        val statusIcon = binding.statusContainer.getChildAt(0) as? ImageView
        val statusText = binding.statusContainer.getChildAt(1) as? TextView

        if (isProtectionEnabled) {
            binding.btnStartProtection.text = "关闭偷窥保护"
            statusIcon?.setImageResource(R.mipmap.jg_ok)
            statusText?.text = "当前状态:保护已开启"
            statusText?.setTextColor(Color.parseColor("#ff46ff7d"))
        } else {
            binding.btnStartProtection.text = "开启偷窥保护"
            statusIcon?.setImageResource(R.mipmap.jg_qt)
            statusText?.text = "当前状态:保护未开启"
            statusText?.setTextColor(Color.parseColor("#ffff2200"))
        }

        syncCamera()
    }

    private fun syncCamera() {
        if (_binding == null) return

        if (!isProtectionEnabled) {
            // Protection was switched off elsewhere (for example on VIP expiry).
            if (releaseCamera()) showCameraState(STATUS_CLOSED)
            return
        }

        if (!cameraWanted || permissionRequestPending) return
        if (cameraDevice != null || openingCallback != null) return
        // onPause closes the camera, so it is only opened while resumed; onResume comes back here.
        if (!isResumed) return

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            openCamera()
        } else {
            permissionRequestPending = true
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun cameraManager(): CameraManager? =
        context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    private fun findCameraId(manager: CameraManager, facing: Int): String? = try {
        manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing
        }
    } catch (e: CameraAccessException) {
        null
    }

    /** The chosen lens if present, else the other one, else any camera (an external one, say). */
    private fun chooseCameraId(manager: CameraManager): String? {
        val preferred =
            if (useFrontCamera) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        val other =
            if (useFrontCamera) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        return findCameraId(manager, preferred)
            ?: findCameraId(manager, other)
            ?: try {
                manager.cameraIdList.firstOrNull()
            } catch (e: CameraAccessException) {
                null
            }
    }

    private fun openCamera() {
        val manager = cameraManager()
        val cameraId = manager?.let { chooseCameraId(it) }
        if (manager == null || cameraId == null) {
            onCameraFailure("未检测到摄像头", null)
            return
        }

        val callback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                // Closed or switched while opening, or the view is gone: this device is not wanted.
                if (openingCallback !== this || _binding == null) {
                    camera.close()
                    return
                }
                openingCallback = null
                cameraDevice = camera
                showCameraState(STATUS_PREVIEW)
                startPreview()
            }

            override fun onDisconnected(camera: CameraDevice) {
                // Another app has taken the camera over.
                val current = cameraDevice === camera || openingCallback === this
                camera.close()
                if (current) onCameraFailure("相机已断开", null)
            }

            override fun onError(camera: CameraDevice, error: Int) {
                val current = cameraDevice === camera || openingCallback === this
                camera.close()
                if (current) onCameraFailure("相机打开失败", null)
            }
        }

        openingCallback = callback
        guardCamera("相机打开失败") {
            manager.openCamera(cameraId, callback, handler)
        }
    }

    /**
     * Starts the repeating preview once both the device and the TextureView's SurfaceTexture exist;
     * whichever comes second calls this. Without a texture the device simply stays open.
     */
    @Suppress("DEPRECATION")
    private fun startPreview() {
        val device = cameraDevice ?: return
        // A session for this device is already being set up.
        if (previewSurface != null) return
        val texture = _binding?.cameraPreview?.surfaceTexture ?: return

        // Without setDefaultBufferSize the camera rounds the texture's size to a supported one.
        val surface = Surface(texture)
        previewSurface = surface
        guardCamera("相机预览失败") {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
            }.build()

            device.createCaptureSession(
                listOf(surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        if (cameraDevice !== device) {
                            session.close()
                            return
                        }
                        captureSession = session
                        guardCamera("相机预览失败") {
                            session.setRepeatingRequest(request, null, handler)
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        if (cameraDevice === device) onCameraFailure("相机预览失败", null)
                    }
                },
                handler
            )
        }
    }

    private inline fun guardCamera(failureMessage: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CameraAccessException) {
            onCameraFailure(failureMessage, e)
        } catch (e: SecurityException) {
            onCameraFailure(failureMessage, e)
        } catch (e: IllegalArgumentException) {
            onCameraFailure(failureMessage, e)
        } catch (e: IllegalStateException) {
            onCameraFailure(failureMessage, e)
        }
    }

    /** Closes everything and does not retry: cameraWanted is cleared until the next start. */
    private fun onCameraFailure(message: String, e: Exception?) {
        Log.w(TAG, message, e)
        cameraWanted = false
        releaseCamera()
        showCameraState(STATUS_CLOSED)
        toast(message)
    }

    /**
     * Closes session, device and surface, and drops any openCamera still in flight. Leaves the UI
     * alone; returns whether a camera was open or opening.
     */
    private fun releaseCamera(): Boolean {
        val wasActive = cameraDevice != null || openingCallback != null
        openingCallback = null
        try {
            captureSession?.close()
        } catch (e: Exception) {
            Log.w(TAG, "关闭预览会话失败", e)
        }
        captureSession = null
        try {
            cameraDevice?.close()
        } catch (e: Exception) {
            Log.w(TAG, "关闭相机失败", e)
        }
        cameraDevice = null
        previewSurface?.release()
        previewSurface = null
        return wasActive
    }

    /** The card follows the device: visible exactly while one is open. */
    private fun showCameraState(status: String) {
        val binding = _binding ?: return
        binding.cameraPreviewCard.visibility = if (cameraDevice != null) View.VISIBLE else View.GONE
        binding.cameraStatusText.text = status
    }

    private fun toast(message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    /**
     * apply() writes asynchronously. Only the disable path calls this.
     */
    private fun saveState() {
        requireContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PROTECTION_ENABLED, isProtectionEnabled)
            .apply()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("com.OBRENEX.YSD.PDB.UPDATE_USAGE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(usageUpdateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(usageUpdateReceiver, filter)
        }
        // Changes made while paused (a gate that finished, a permission granted) are picked up
        // here, and a camera closed by onPause is reopened if still wanted.
        updateUI()
    }

    override fun onPause() {
        super.onPause()
        try {
            requireContext().unregisterReceiver(usageUpdateReceiver)
        } catch (e: Exception) {
            // 未注册时忽略
        }
        // 相机只在本页面前台时使用
        if (releaseCamera()) showCameraState(STATUS_CLOSED)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseCamera()
        _binding?.cameraPreview?.surfaceTextureListener = null
        _binding = null
    }
}
