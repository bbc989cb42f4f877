/*
 * Implemented by the engine's bridge, which registers it with TapTapCompliance.
 */
package com.taptap.sdk.kit.internal.enginebridge

/**
 * Handed in by a game engine's bridge; receives each result as a JSON string.
 */
interface EngineBridgeCallback {
    fun onResult(result: String)
}
