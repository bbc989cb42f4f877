/*
 * Public entry to the real-name check, forwarding each call to TapComplianceInternal, which holds
 * the callbacks, the current user id and the check's cached state.
 */
package com.taptap.sdk.compliance

import android.app.Activity

import com.taptap.sdk.compliance.internal.TapComplianceInternal

object TapTapCompliance {
    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) =
        TapComplianceInternal.registerComplianceCallback(callback)

    /**
     * Checks the user's real name with the compliance server; the result reaches the registered
     * callbacks on the main thread.
     */
    @JvmStatic
    fun startup(activity: Activity, userId: String) = TapComplianceInternal.startup(activity, userId)

    /**
     * Clears the user id, the verified user and the cached anti config without telling any
     * callback.
     */
    @JvmStatic
    fun exit() = TapComplianceInternal.exit()
}
