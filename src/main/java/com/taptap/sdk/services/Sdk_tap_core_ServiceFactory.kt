/*
 * Builds a map from ServiceManager.Service interface classes to sets of their implementation
 * classes; three interfaces each get one implementation here.
 */
package com.taptap.sdk.services

import com.taptap.sdk.common.services.GidService
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.gid.GidServiceImpl
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.service.InitializerServiceImpl
import com.taptap.sdk.openlog.internal.OpenLogServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_core_ServiceFactory {
    fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        return buildMap<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
            // Each entry adds to any set already under that key rather than replacing it, so a
            // repeated key would collect several implementations; the map starts empty, so each
            // set here holds exactly one class.
            this[GidService::class.java] =
                    (this[GidService::class.java] ?: emptySet()) + GidServiceImpl::class.java
            this[InitializerService::class.java] =
                    (this[InitializerService::class.java] ?: emptySet()) +
                            InitializerServiceImpl::class.java
            this[OpenLogService::class.java] =
                    (this[OpenLogService::class.java] ?: emptySet()) +
                            OpenLogServiceImpl::class.java
        }
    }
}
