package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Anti-addiction limits of a verified user; a null daily play time means no limit.
 */
@Serializable
data class UserAntiConfig(
    val adult: Boolean,
    @SerialName("daily_play_minutes") val dailyPlayMinutes: Int? = null,
)
