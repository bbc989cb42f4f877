/*
 * Fetches the current user's anti-addiction config with a GET request, decodes it into
 * UserAntiConfig, stores it in the settings cache and the user model, and reports the outcome to
 * the callback on the main thread via dispatchMain.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.getApi
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Exceptions thrown by the request, including those from getApi().get, are caught by runCatching
 * and reported through notifyFailure rather than propagated to the caller.
 */
internal suspend fun fetchUserAntiConfig(callback: TapTapCallback<UserAntiConfig>) {
    // The token itself is never written to the log
    logInfo("fetchUserAntiConfig: token=${if (UserModel.currentUser?.accessToken != null) "***" else null}")
    runCatching {
        val queries = mutableMapOf("platform" to "android")
        queries["user_identifier"] = TapComplianceInternal.userId
        val headers = mutableMapOf<String, String>()
        // With no logged-in user the header is still sent, carrying an empty string.
        headers["X-TAP-Anti-Addiction-Token"] = UserModel.currentUser?.accessToken ?: ""
        val element: JsonElement? = getApi().get(
            "/anti-addiction/v1/get-config-by-token",
            queries,
            headers
        )
        // A response that cannot be decoded is treated like an empty one
        val data = element?.let {
            try {
                TapJson.json.decodeFromJsonElement<UserAntiConfig>(it)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        }
        // error throws IllegalStateException, which runCatching turns into a failure, so null and
        // undecodable responses both end in onFailure.
        data ?: error("empty compliance response")
    }.onSuccess { data ->
        TapComplianceSettings.cacheUserAntiConfig(data)
        UserModel.updateUserAntiConfig(data)
        dispatchMain {
            callback.notifySuccess(data)
        }
    }.onFailure { throwable ->
        dispatchMain {
            callback.notifyFailure(throwable)
        }
    }
}
