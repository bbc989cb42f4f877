/*
 * The SDK's exception type; @JvmOverloads makes the cause optional for Java callers too.
 */
package com.taptap.sdk.kit.internal.exception

class TapTapException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    Exception(message, cause)
