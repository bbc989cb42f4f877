/*
 * Receives the outcome of fetching the real-name configuration, and both paths first dismiss the
 * loading UI. A failure is logged and reported to TapComplianceInternal with code 1200 and a fixed
 * description. A success goes on to the identification check for the held activity, and the result
 * itself is only logged.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity

import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo

internal class StartupWithTapTapCallback(private val activity: Activity) :
    TapTapCallback<RealNameConfig?> {
    override fun onFail(exception: TapTapException) {
        ComplianceUIHelper.dismissLoading()
        logError("fetchRealNameConfig fail: cause ${exception.message}", exception)
        TapComplianceInternal.notifyMessageInternal(
            1200,
            mapOf("description" to "应用配置参数无效")
        )
    }

    override fun onSuccess(result: RealNameConfig?) {
        ComplianceUIHelper.dismissLoading()
        TapComplianceInternal.checkUserIdentification(activity)
        logInfo("fetchRealNameConfig success: result=$result")
    }

}
