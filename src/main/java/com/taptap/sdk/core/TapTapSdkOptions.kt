/*
 * Options for TapTapSdk.init; InitializerServiceImpl rejects blank ids and unknown regions.
 */
package com.taptap.sdk.core

/**
 * [region] is 0 for CN and 1 for GLOBAL.
 */
class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int) {
    var enableLog: Boolean = false
}
