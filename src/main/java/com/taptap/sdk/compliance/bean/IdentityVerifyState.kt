package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's answer on a user's real-name record; a verified user comes with its anti-addiction
 * token.
 */
@Serializable
data class IdentityVerifyState(
    val verified: Boolean,
    @SerialName("anti_addiction_token") val antiAddictionToken: String? = null,
)
