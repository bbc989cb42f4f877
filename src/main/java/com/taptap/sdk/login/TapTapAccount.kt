/*
 * TapTapLogin stores this as JSON; a null accessToken means there is no tap-token fallback.
 */
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String,
    val accessToken: AccessToken?
)
