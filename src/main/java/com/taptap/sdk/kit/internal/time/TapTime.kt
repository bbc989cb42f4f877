/*
 * Gives the device time as a property and, for Java callers, as a static method.
 */
package com.taptap.sdk.kit.internal.time

/**
 * The SDK's clock: the device clock.
 */
object TapTime {
    val currentTimeInMillis: Long
        @JvmName("currentTimeInMillis") get() = System.currentTimeMillis()

    @JvmStatic
    fun getCurrentTimeInMillis(): Long = currentTimeInMillis
}
