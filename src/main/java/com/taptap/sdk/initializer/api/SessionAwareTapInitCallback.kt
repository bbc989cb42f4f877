package com.taptap.sdk.initializer.api

import android.support.annotation.RestrictTo

/**
 * Session-aware extension of [TapInitCallback].
 *
 * Callers receive the session identifier as an extra parameter of [onInitSuccess] and
 * [onInitFail].
 * The no-session [onInitSuccess] and [onInitFail] overloads default to no-ops.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface SessionAwareTapInitCallback : TapInitCallback {
    /**
     * Defaults to a no-op so implementers need only write the session overload; calling this plain
     * form does nothing unless overridden.
     */
    override fun onInitSuccess() {}

    /**
     * Called when initialization succeeds. [session] is the session identifier of this init flow.
     */
    fun onInitSuccess(session: Long)

    /**
     * Also a no-op by default, so failures arrive only through the session-carrying overload.
     */
    override fun onInitFail(errorCode: Int, errorMsg: String) {}

    /**
     * Called when initialization fails. [session] is the session identifier of the failed
     * init flow.
     */
    fun onInitFail(errorCode: Int, errorMsg: String, session: Long)
}
