/*
 * Implemented by callers of the compliance flow; TapComplianceInternal calls every registered
 * instance for each result.
 */
package com.taptap.sdk.compliance

/**
 * Told each real-name result: 500 when the user is verified and its config fetched, 1200 with a
 * "description" extra on every failure.
 */
fun interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any>?)
}
