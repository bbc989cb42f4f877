/*
 * Keeps the verified user of the current check; handleVerifyResult sets it and exit clears it.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.compliance.bean.UserAntiConfig

internal data class ComplianceUser(
    val userId: String,
    val accessToken: String?,
    val antiConfig: UserAntiConfig? = null,
)

/**
 * The user that passed the real-name check, with the anti-addiction token the server issued.
 */
internal object UserModel {
    @Volatile
    var currentUser: ComplianceUser? = null

    fun updateUserAntiConfig(config: UserAntiConfig) {
        // Does nothing while no user is verified, because copy is only applied to a non-null user.
        currentUser = currentUser?.copy(antiConfig = config)
    }
}
