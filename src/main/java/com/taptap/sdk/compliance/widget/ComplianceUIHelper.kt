/*
 * Keeps at most one modal loading dialog; showing a new one first dismisses the old one.
 */
package com.taptap.sdk.compliance.widget

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * The loading dialog shown while the real-name check talks to the server; main thread only.
 */
internal object ComplianceUIHelper {
    private var loading: Dialog? = null

    fun showLoading(activity: Activity) {
        dismissLoading()
        loading = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            // It cannot be cancelled, so neither the back key nor an outside touch closes it; only
            // dismissLoading removes it.
            setCancelable(false)
            show()
        }
    }

    fun dismissLoading() {
        loading?.dismiss()
        loading = null
    }
}
