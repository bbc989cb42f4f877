/*
 * Errors always reach logcat; logInfo reads sdkOptions on every call, so it writes nothing before
 * init.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * Logging of the SDK under one tag; info lines are written only while the options enable the log.
 */
object TapLogger {
    const val TAG = "TapSDK"

    /**
     * The caller's tag goes into the message in brackets, since every line uses the single TapSDK
     * tag.
     */
    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(TAG, "[$tag] ${message.orEmpty()}", throwable)
    }
}

fun logInfo(message: String) {
    if (TapTapKit.sdkOptions?.enableLog == true) Log.i(TapLogger.TAG, message)
}

fun logError(message: String, throwable: Throwable? = null) = Log.e(TapLogger.TAG, message, throwable)
