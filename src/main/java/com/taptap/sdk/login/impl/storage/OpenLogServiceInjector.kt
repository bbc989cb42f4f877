/*
 * Supplies the open-log service on each invocation by fetching it from ServiceManager and casting
 * it to OpenLogService.
 */
package com.taptap.sdk.login.impl.storage

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.servicemanager.ServiceManager

internal object OpenLogServiceInjector : () -> ServiceManager.Service {

    override fun invoke(): ServiceManager.Service {
        return ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }
}
