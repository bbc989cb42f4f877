package com.taptap.sdk.initializer.api

/**
 * Error codes for initialization failures.
 */
object TapInitErrorCode {
    /** Invalid method parameters */
    const val PARAM_ERROR = 1000

    /** Configuration error */
    const val CONFIG_ERROR = 1001

    /** Network error */
    const val NETWORK_ERROR = 1002

    /** Internal error */
    const val INTERNAL_ERROR = 1003
}
