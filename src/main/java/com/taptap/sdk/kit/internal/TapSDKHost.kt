/*
 * Picks one of four API hosts from two TapTapKit values, read again on every access so later
 * changes take effect: isRND chooses the pair and regionType chooses the host within it.
 */
package com.taptap.sdk.kit.internal

import android.support.annotation.RestrictTo

import com.taptap.sdk.initializer.api.model.RegionType

/**
 * API host resolution by environment (RND or production) and region.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object TapSDKHost {
    @get:RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    val apiHost: String
        get() {
            return if (TapTapKit.isRND) {
                // Any region type other than GLOBAL gets the cn host, in both pairs.
                if (TapTapKit.regionType == RegionType.GLOBAL) {
                    "rnd-global.example"
                } else {
                    "rnd-cn.example"
                }
            } else {
                if (TapTapKit.regionType == RegionType.GLOBAL) {
                    "api-global.example"
                } else {
                    "api-cn.example"
                }
            }
        }
}
