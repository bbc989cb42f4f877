/*
 * Options given to TapTapSdk.init and kept in TapTapKit.complianceOptions.
 */
package com.taptap.sdk.compliance.option

class TapTapComplianceOptions(val showSwitchAccount: Boolean, val useAgeRange: Boolean)
