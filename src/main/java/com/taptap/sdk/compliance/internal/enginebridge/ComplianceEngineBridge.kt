package com.taptap.sdk.compliance.internal.enginebridge

import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

/**
 * Called by a game engine's bridge: its callback receives each compliance result as JSON.
 */
fun registerComplianceCallback(callback: EngineBridgeCallback) =
    TapTapCompliance.registerComplianceCallback(RegisterComplianceCallback(callback))
