package com.taptap.sdk.kit.internal.time

import android.support.annotation.RestrictTo
import android.webkit.JavascriptInterface

/**
 * Javascript interface that exposes a now() method to the webview.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TapTimeJavascriptInterface {
    /**
     * Without this annotation, page JavaScript cannot call now() on API 17 and later.
     */
    @JavascriptInterface
    fun now(): Long {
        return TapTime.currentTimeInMillis
    }
}
