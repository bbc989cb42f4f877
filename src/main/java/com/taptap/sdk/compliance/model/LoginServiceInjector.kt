/*
 * Supplies the login service on each invocation by looking it up in ServiceManager and casting it
 * to LoginService.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

internal object LoginServiceInjector : () -> ServiceManager.Service {

    override fun invoke(): ServiceManager.Service {
        return ServiceManager.getService(LoginService::class.java) as LoginService
    }

}
