/*
 * Supplies the login module's service table, which TapTapSdk.init passes to
 * ServiceManager.register.
 */
package com.taptap.sdk.services

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.LoginServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

class Sdk_tap_login_ServiceFactory {
    /**
     * Maps each service interface to the set of implementation classes this module registers.
     */
    fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        return buildMap<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
            // Because the map starts empty, this lookup always yields an empty set, and the entry
            // is just LoginServiceImpl.
            this[LoginService::class.java] =
                    (this[LoginService::class.java] ?: emptySet()) + LoginServiceImpl::class.java
        }
    }
}
