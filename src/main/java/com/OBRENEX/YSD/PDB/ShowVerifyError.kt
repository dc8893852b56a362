/*
 * Shows a long toast with the message of a failed verification call.
 */
package com.OBRENEX.YSD.PDB

import android.widget.Toast

fun VipActivity.showVerifyError(e: Exception) {
    Toast.makeText(this, "验证支付结果失败: ${e.message}", Toast.LENGTH_LONG).show()
}
