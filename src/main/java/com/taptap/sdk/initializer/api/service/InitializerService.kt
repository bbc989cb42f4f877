/*
 * TapTapSdk looks this interface up in ServiceManager; a Failed state it returns is logged and
 * told to the init callbacks.
 */
package com.taptap.sdk.initializer.api.service

import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.TapInitState
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Runs the SDK's init for the given options and tells how it ended.
 */
interface InitializerService : ServiceManager.Service {
    fun init(options: TapTapSdkOptions): TapInitState
}
