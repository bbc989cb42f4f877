/*
 * Every request runs on the IO scope, is decoded there into its callback's type, and reaches that
 * callback through dispatchMain. userId, tapTokenTried, UserModel.currentUser and the cached anti
 * config make up the state of one check; exit clears all four, startup begins with it, and a
 * logout reported by the login module runs it too.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity

import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.api.fetchUserAntiConfig
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.model.ComplianceUser
import com.taptap.sdk.compliance.model.LoginServiceInjector
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.api.LoginStatus

import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The real-name flow: app config, the user's identity, then (once) the TapTap account's token,
 * then the verified user's anti-addiction config. Results reach the callbacks on the main thread.
 */
internal object TapComplianceInternal {
    /**
     * Because this is a set, registering a callback twice still gives one call per result;
     * copy-on-write lets a result be delivered while another callback is added.
     */
    private val callbacks = CopyOnWriteArraySet<TapTapComplianceCallback>()
    private val scope = CoroutineScope(Dispatchers.IO)

    @Volatile
    var userId: String = ""
        private set
    /**
     * Set before the tap-token request; while it is true handleVerifyResult skips that fallback
     * and reports 1200, so the fallback is tried at most once until exit resets it.
     */
    private var tapTokenTried = false

    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        callbacks += callback
    }

    fun notifyMessageInternal(code: Int, extras: Map<String, Any>?) {
        callbacks.forEach { it.onComplianceResult(code, extras) }
    }

    fun startup(activity: Activity, userId: String) {
        // Calling exit first keeps the previous user's cached user, anti config and token attempt
        // out of this check.
        exit()
        this.userId = userId
        ComplianceUIHelper.showLoading(activity)
        // Before init there are no options, so an empty client_id is sent instead of failing here.
        val clientId = TapTapKit.sdkOptions?.clientId.orEmpty()
        request(StartupWithTapTapCallback(activity), "/real-name/v1/config", mapOf("client_id" to clientId))
    }

    fun checkUserIdentification(activity: Activity) {
        request(VerifyFromServerCallback(activity), "/real-name/v1/identity", mapOf("user_identifier" to userId))
    }

    fun handleVerifyResult(activity: Activity, state: IdentityVerifyState) {
        val token = state.antiAddictionToken
        // A verified answer without a token takes the same path as an unverified one.
        if (state.verified && token != null) {
            UserModel.currentUser = ComplianceUser(userId, token)
            scope.launch { fetchUserAntiConfig(AntiConfigCallback) }
            return
        }
        // For example, an unverified user with a TapTap token sends it on the first pass; on a
        // second pass tapTokenTried is true, tapToken is null and 1200 is reported.
        val tapToken = if (tapTokenTried) null
        else (LoginServiceInjector() as LoginService).getCurrentTapAccount()?.accessToken
        if (tapToken == null) {
            notifyMessageInternal(1200, mapOf("description" to "用户未完成实名认证"))
            return
        }
        tapTokenTried = true
        request(
            VerifyWithTapTokenCallback(activity),
            "/real-name/v1/verify-by-tap-token",
            mapOf("user_identifier" to userId),
            mapOf("X-TAP-Token-Kid" to tapToken.kid, "X-TAP-Token-Mac-Key" to tapToken.macKey)
        )
    }

    fun handleVerifyError(activity: Activity) {
        notifyMessageInternal(1200, mapOf("description" to "实名认证查询失败"))
    }

    fun onLoginStatusChanged(status: LoginStatus) {
        if (status == LoginStatus.LOGGED_OUT) exit()
    }

    /**
     * A request already in flight still delivers its result after this.
     */
    fun exit() {
        userId = ""
        tapTokenTried = false
        UserModel.currentUser = null
        TapComplianceSettings.cacheUserAntiConfig(null)
    }

    /**
     * The reified T picks the serializer at each call site, so it must match the callback's type;
     * an empty body becomes an error, and every HTTP, network or decoding failure goes to
     * notifyFailure.
     */
    private inline fun <reified T> request(
        callback: TapTapCallback<T>,
        path: String,
        queries: Map<String, String>,
        headers: Map<String, String> = emptyMap(),
    ) {
        scope.launch {
            runCatching {
                val element = getApi().get(path, queries, headers) ?: error("empty compliance response")
                TapJson.json.decodeFromJsonElement<T>(element)
            }.onSuccess {
                dispatchMain { callback.notifySuccess(it) }
            }.onFailure {
                dispatchMain { callback.notifyFailure(it) }
            }
        }
    }

    private object AntiConfigCallback : TapTapCallback<UserAntiConfig> {
        override fun onSuccess(result: UserAntiConfig) = notifyMessageInternal(500, null)

        override fun onFail(exception: TapTapException) =
            notifyMessageInternal(1200, mapOf("description" to "防沉迷配置获取失败"))
    }
}
