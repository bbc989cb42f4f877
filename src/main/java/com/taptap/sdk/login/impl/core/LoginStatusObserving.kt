/*
 * Maps each emitted login state to a login status, skips states that map to null, and feeds the
 * rest to LoginStateCollector.
 */
package com.taptap.sdk.login.impl.core

import com.taptap.sdk.login.impl.statemachine.state.LoginStateManager

import kotlinx.coroutines.flow.mapNotNull

internal suspend fun observeLoginStatus(stateManager: LoginStateManager) {
    stateManager.stateFlow
        .mapNotNull { state -> LoginStatusChangeManager.toLoginStatus(state) }
        .collect(LoginStateCollector)
}
