/*
 * Forwards each emitted status to the compliance module, where LOGGED_OUT ends the current
 * real-name check.
 */
package com.taptap.sdk.login.impl.core

import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.login.api.LoginStatus

import kotlinx.coroutines.flow.FlowCollector

internal object LoginStateCollector : FlowCollector<LoginStatus> {
    override suspend fun emit(value: LoginStatus) {
        TapComplianceInternal.onLoginStatusChanged(value)
    }
}
