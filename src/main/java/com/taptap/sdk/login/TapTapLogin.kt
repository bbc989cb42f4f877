/*
 * Login stores the callback and opens TapTapLoginActivity, which calls onAuthorized when
 * authorization succeeds. onAuthorized and logout write the stored account and then move the state
 * manager, whose changes observeLoginStatus watches from the first use of this object.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.impl.core.observeLoginStatus
import com.taptap.sdk.login.impl.statemachine.state.LoginState
import com.taptap.sdk.login.impl.statemachine.state.LoginStateManager
import com.taptap.sdk.login.internal.TapTapLoginActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The signed-in account is kept as JSON in the SDK's preferences and read from there on each call.
 */
object TapTapLogin {
    private const val PREFS = "tapsdk_login"
    private const val KEY_ACCOUNT = "account"

    private val stateManager = LoginStateManager()

    /** The callback of the login in progress, told by TapTapLoginActivity. */
    internal var pendingCallback: TapTapCallback<TapTapAccount>? = null

    init {
        // Unconfined starts collecting on the current thread up to the first suspension, so
        // observing begins while the object initializes.
        CoroutineScope(Dispatchers.Unconfined).launch { observeLoginStatus(stateManager) }
    }

    private fun prefs() = TapTapKit.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? {
        val json = prefs().getString(KEY_ACCOUNT, null) ?: return null
        // Stored JSON that cannot be decoded gives null, the same as having no account.
        return runCatching { TapJson.json.decodeFromString<TapTapAccount>(json) }.getOrNull()
    }

    @JvmStatic
    fun loginWithScopes(
        activity: Activity,
        scopes: Array<String>,
        callback: TapTapCallback<TapTapAccount>
    ) {
        // Fails at once, without opening the activity, when TapTapSdk.init never set options.
        if (TapTapKit.sdkOptions == null) {
            callback.onFail(TapTapException("TapTap SDK is not initialized"))
            return
        }
        pendingCallback = callback
        activity.startActivity(
            Intent(activity, TapTapLoginActivity::class.java)
                .putExtra(TapTapLoginActivity.EXTRA_SCOPES, scopes)
        )
    }

    @JvmStatic
    fun logout() {
        // The account is removed before the state changes, so code reacting to LOGGED_OUT already
        // finds no account.
        prefs().edit().remove(KEY_ACCOUNT).apply()
        stateManager.moveTo(LoginState.LOGGED_OUT)
    }

    internal fun onAuthorized(account: TapTapAccount) {
        // apply writes to disk later, but the in-memory preferences already hold the account for
        // the next getCurrentTapAccount.
        prefs().edit().putString(KEY_ACCOUNT, TapJson.json.encodeToString(account)).apply()
        stateManager.moveTo(LoginState.LOGGED_IN)
    }
}
