/*
 * Passes the client id and scopes to the authorize action and finishes after handing one result to
 * the pending callback. takeCallback clears the stored callback, so each login is answered once.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin

/**
 * Asks the TapTap app to authorize the player and hands its answer to the login in progress.
 */
class TapTapLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = Intent(ACTION_AUTHORIZE)
            .putExtra(EXTRA_CLIENT_ID, TapTapKit.sdkOptions?.clientId)
            .putExtra(EXTRA_SCOPES, intent.getStringArrayExtra(EXTRA_SCOPES))
        // When no app handles the action, the login fails at once and this activity closes without
        // starting anything.
        if (request.resolveActivity(packageManager) == null) {
            takeCallback()?.onFail(TapTapException("TapTap app not installed"))
            finish()
            return
        }
        startActivityForResult(request, REQUEST_AUTHORIZE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_AUTHORIZE) return
        val callback = takeCallback()
        // Cancellation is checked first, so a cancel never reads the returned data.
        if (resultCode == RESULT_CANCELED) {
            callback?.onCancel()
        } else {
            val account = data?.getStringExtra(EXTRA_ACCOUNT)?.let {
                runCatching { TapJson.json.decodeFromString<TapTapAccount>(it) }.getOrNull()
            }
            // Any other case fails, for example a custom result code or malformed account JSON.
            if (resultCode == RESULT_OK && account != null) {
                // The account is stored before the callback runs, so the callback already finds it
                // as the current account.
                TapTapLogin.onAuthorized(account)
                callback?.onSuccess(account)
            } else {
                callback?.onFail(TapTapException("TapTap authorization returned no account"))
            }
        }
        finish()
    }

    private fun takeCallback() = TapTapLogin.pendingCallback.also { TapTapLogin.pendingCallback = null }

    companion object {
        const val ACTION_AUTHORIZE = "com.taptap.sdk.login.AUTHORIZE"
        const val EXTRA_CLIENT_ID = "client_id"
        const val EXTRA_SCOPES = "scopes"
        const val EXTRA_ACCOUNT = "account"
        private const val REQUEST_AUTHORIZE = 1
    }
}
