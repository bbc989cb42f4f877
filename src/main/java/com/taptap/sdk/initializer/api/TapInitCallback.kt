package com.taptap.sdk.initializer.api

/**
 * Callback interface for the initialization flow.
 */
interface TapInitCallback {
    /**
     * Called when initialization completes successfully.
     */
    fun onInitSuccess()

    /**
     * Called when initialization fails.
     *
     * @param errorCode Error code, see [TapInitErrorCode]
     * @param errorMsg Error message
     */
    fun onInitFail(errorCode: Int, errorMsg: String)
}
