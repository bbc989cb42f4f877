package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app's real-name settings as the compliance server keeps them for its client id.
 */
@Serializable
data class RealNameConfig(@SerialName("client_id") val clientId: String)
