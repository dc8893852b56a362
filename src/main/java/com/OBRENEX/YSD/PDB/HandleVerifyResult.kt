/*
 * Applies a payment verification response: on success it updates stored membership state and shows
 * the success dialog, otherwise a toast.
 */
package com.OBRENEX.YSD.PDB

import android.widget.Toast

import com.OBRENEX.YSD.PDB.network.ApiService

fun VipActivity.handleVerifyResult(verifyResult: ApiService.VerifyPaymentResponse?) {
    if (verifyResult != null && verifyResult.success) {
        // 更新用户会员状态
        LoginActivity.updateMembershipInfo(this, verifyResult.is_vip, verifyResult.vip_expire_date, false, null)
        
        // 显示支付成功弹窗
        showSuccessDialog()
    } else {
        // A null response also lands here, so the message then reads null.
        Toast.makeText(this, "支付验证失败: ${verifyResult?.message}", Toast.LENGTH_LONG).show()
    }
}
