/*
 * Maps internal states to public statuses; IDLE has no public status and gives null.
 */
package com.taptap.sdk.login.impl.core

import com.taptap.sdk.login.api.LoginStatus
import com.taptap.sdk.login.impl.statemachine.state.LoginState

internal object LoginStatusChangeManager {
    fun toLoginStatus(state: LoginState): LoginStatus? = when (state) {
        LoginState.IDLE -> null
        LoginState.LOGGED_IN -> LoginStatus.LOGGED_IN
        LoginState.LOGGED_OUT -> LoginStatus.LOGGED_OUT
    }
}
