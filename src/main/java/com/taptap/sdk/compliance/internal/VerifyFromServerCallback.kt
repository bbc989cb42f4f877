/*
 * Passes a server identity verification outcome to TapComplianceInternal with the held activity. A
 * failure goes to handleVerifyError without the exception, and a returned state goes to
 * handleVerifyResult.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

class VerifyFromServerCallback(private val activity: Activity) :
    TapTapCallback<IdentityVerifyState> {
    override fun onFail(exception: TapTapException) {
        TapComplianceInternal.handleVerifyError(activity)
    }

    override fun onSuccess(result: IdentityVerifyState) {
        TapComplianceInternal.handleVerifyResult(activity, result)
    }
}
