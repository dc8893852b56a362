package com.OBRENEX.YSD.PDB.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import com.OBRENEX.YSD.PDB.databinding.DialogConfirmBinding

/**
 * 通用确认弹窗
 *
 * Uses the dialog_confirm layout inside an AlertDialog with a transparent window, like the other
 * custom dialogs in the app. Each button dismisses the dialog first, then runs its action.
 */
object Dialogs {

    /**
     * An empty negative label hides the negative button. The layout has no neutral button; the
     * parameter is accepted so named calls may pass neutral = null.
     */
    fun showConfirm(
        activity: Activity,
        title: String,
        message: String,
        positive: String,
        negative: String,
        @Suppress("UNUSED_PARAMETER") neutral: String? = null,
        onPositive: () -> Unit = {}
    ) {
        showConfirm(activity, title, message, positive, negative, {}, onPositive)
    }

    /**
     * Same dialog with an action for the negative button. Closing the dialog with Back or an
     * outside tap counts as the negative choice.
     */
    fun showConfirm(
        activity: Activity,
        title: String,
        message: String,
        positive: String,
        negative: String,
        onNegative: () -> Unit,
        onPositive: () -> Unit
    ) {
        // Showing a dialog on a closing activity throws BadTokenException.
        if (activity.isFinishing || activity.isDestroyed) return

        val binding = DialogConfirmBinding.inflate(LayoutInflater.from(activity))
        binding.dialogTitle.text = title
        binding.dialogMessage.text = message
        binding.btnPositive.text = positive
        if (negative.isEmpty()) {
            binding.btnNegative.visibility = View.GONE
        } else {
            binding.btnNegative.text = negative
            binding.btnNegative.visibility = View.VISIBLE
        }

        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .create()

        // A transparent window lets the layout's own background show as the dialog's shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // dismiss() does not call the cancel listener, so each way of closing runs one action.
        binding.btnPositive.setOnClickListener {
            dialog.dismiss()
            onPositive()
        }
        binding.btnNegative.setOnClickListener {
            dialog.dismiss()
            onNegative()
        }
        dialog.setOnCancelListener { onNegative() }

        dialog.show()

        // The width is applied after show() so the dialog's own layout does not override it.
        val width = (activity.resources.displayMetrics.widthPixels * 0.82f).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
