/*
 * Holds the login state as a StateFlow, so a collector receives the current value first.
 */
package com.taptap.sdk.login.impl.statemachine.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * IDLE until the first login or logout of the process: the stored account is not read at start.
 */
internal enum class LoginState { IDLE, LOGGED_IN, LOGGED_OUT }

internal class LoginStateManager {
    private val state = MutableStateFlow(LoginState.IDLE)
    val stateFlow: StateFlow<LoginState> = state

    /**
     * A StateFlow drops a value equal to the current one, so two logouts in a row are emitted
     * once.
     */
    fun moveTo(newState: LoginState) {
        state.value = newState
    }
}
