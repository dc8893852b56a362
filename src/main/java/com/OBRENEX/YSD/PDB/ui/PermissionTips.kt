package com.OBRENEX.YSD.PDB.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow

import com.OBRENEX.YSD.PDB.R
import com.OBRENEX.YSD.PDB.databinding.ViewTopTipBinding

/**
 * 权限用途说明横幅
 *
 * Shows a banner at the top of the screen that explains why a permission is requested. It takes no
 * focus and no touches, so the system permission dialog shown at the same time stays usable.
 */
object PermissionTips {

    private const val TAG = "PermissionTips"

    /**
     * Must be called on the main thread. Shows the banner and removes it after durationMs. If the
     * activity's window is not attached yet, the banner waits for it; if the activity is closing,
     * nothing is shown.
     */
    fun showTopTip(activity: Activity, title: String, message: String, durationMs: Long) {
        if (activity.isFinishing || activity.isDestroyed) return
        val decorView = activity.window?.decorView ?: return

        val binding = ViewTopTipBinding.inflate(LayoutInflater.from(activity))
        binding.tipTitle.text = title
        binding.tipMessage.text = message

        val popup = PopupWindow(
            binding.root,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            false
        ).apply {
            isFocusable = false
            isTouchable = false
            isOutsideTouchable = false
            animationStyle = R.style.TopTipAnimation
        }

        val showTip = Runnable {
            if (activity.isFinishing || activity.isDestroyed || decorView.windowToken == null) {
                return@Runnable
            }
            try {
                popup.showAtLocation(decorView, Gravity.TOP, 0, 0)
            } catch (e: Exception) {
                Log.w(TAG, "无法显示顶部提示", e)
                return@Runnable
            }
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    if (popup.isShowing) popup.dismiss()
                } catch (e: Exception) {
                    // The window may already be gone with its activity.
                    Log.w(TAG, "关闭顶部提示失败", e)
                }
            }, durationMs)
        }

        // A view that is not attached yet runs posted actions once it is attached.
        if (decorView.isAttachedToWindow && decorView.windowToken != null) {
            showTip.run()
        } else {
            decorView.post(showTip)
        }
    }
}
