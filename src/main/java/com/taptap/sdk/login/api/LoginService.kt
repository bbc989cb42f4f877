/*
 * Lets the compliance code read the signed-in account through ServiceManager.
 */
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.servicemanager.ServiceManager

interface LoginService : ServiceManager.Service {
    fun getCurrentTapAccount(): TapTapAccount?
}
