/*
 * Checks the options and stores the region in TapTapKit, returning Success or a Failed state with
 * its error code.
 */
package com.taptap.sdk.initializer.service

import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.TapInitErrorCode
import com.taptap.sdk.initializer.api.TapInitState
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit

class InitializerServiceImpl : InitializerService {

    override fun init(options: TapTapSdkOptions): TapInitState {
        // Whitespace-only ids fail as well; because this check runs first, blank ids with a bad
        // region report PARAM_ERROR.
        if (options.clientId.isBlank() || options.clientToken.isBlank()) {
            return TapInitState.Failed(TapInitErrorCode.PARAM_ERROR, "clientId and clientToken must not be blank")
        }
        // regionType is assigned only for 0 or 1; region 2, for example, returns CONFIG_ERROR and
        // leaves the earlier region in place.
        TapTapKit.regionType = when (options.region) {
            0 -> RegionType.CN
            1 -> RegionType.GLOBAL
            else -> return TapInitState.Failed(TapInitErrorCode.CONFIG_ERROR, "unknown region ${options.region}")
        }
        return TapInitState.Success
    }
}
