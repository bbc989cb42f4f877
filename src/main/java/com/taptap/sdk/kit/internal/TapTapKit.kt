/*
 * Shared holder written by TapTapSdk.init and InitializerServiceImpl and read by the login and
 * compliance code.
 */
package com.taptap.sdk.kit.internal

import android.content.Context

import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.model.RegionType

/**
 * What TapTapSdk.init was given, read by the modules of the SDK.
 */
object TapTapKit {
    /**
     * Because this is lateinit, reading it before init throws, for example in TapTapLogin.prefs.
     */
    lateinit var context: Context
    var sdkOptions: TapTapSdkOptions? = null
    var complianceOptions: TapTapComplianceOptions? = null
    var regionType: RegionType = RegionType.CN
    var isRND: Boolean = false
}
