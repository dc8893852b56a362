/*
 * Adapts a shared Ref.ObjectRef into a one-argument callback, so each invocation overwrites the
 * held response, null included.
 */
package com.OBRENEX.YSD.PDB

import com.OBRENEX.YSD.PDB.network.ApiService

import kotlin.jvm.internal.Ref

internal class VerifyResultSetter(private val result: Ref.ObjectRef<ApiService.VerifyPaymentResponse?>) :
    (ApiService.VerifyPaymentResponse?) -> Unit {
    override fun invoke(response: ApiService.VerifyPaymentResponse?) {
        result.element = response
    }
}
