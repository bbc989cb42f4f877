/*
 * Holds the anti-addiction config of the current check; exit sets it back to null.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.bean.UserAntiConfig

internal object TapComplianceSettings {
    @Volatile
    var userAntiConfig: UserAntiConfig? = null
        private set

    fun cacheUserAntiConfig(config: UserAntiConfig?) {
        userAntiConfig = config
    }
}
