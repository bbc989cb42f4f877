/*
 * Token of a TapTap account; the compliance check sends its kid and macKey as headers.
 */
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    val kid: String,
    val tokenType: String,
    val macKey: String,
    val macAlgorithm: String
)
