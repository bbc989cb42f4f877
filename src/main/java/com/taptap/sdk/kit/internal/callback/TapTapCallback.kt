/*
 * Success and failure callback of SDK operations; notifyFailure wraps any other throwable in a
 * TapTapException and keeps it as the cause.
 */
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)

    fun onCancel() {}

    fun notifySuccess(result: T) = onSuccess(result)

    fun notifyFailure(throwable: Throwable) =
        onFail(throwable as? TapTapException ?: TapTapException(throwable.message, throwable))
}
