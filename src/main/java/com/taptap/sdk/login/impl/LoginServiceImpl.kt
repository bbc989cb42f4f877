/*
 * Registered for LoginService by Sdk_tap_login_ServiceFactory; reads the account through
 * TapTapLogin.
 */
package com.taptap.sdk.login.impl

import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService

class LoginServiceImpl : LoginService {
    override fun getCurrentTapAccount(): TapTapAccount? = TapTapLogin.getCurrentTapAccount()
}
