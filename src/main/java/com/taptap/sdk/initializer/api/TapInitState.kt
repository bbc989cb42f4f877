package com.taptap.sdk.initializer.api

/**
 * TapTapKit initialization state.
 */
sealed class TapInitState {
    /** Initial state, no initialization has started yet. */
    object Idle : TapInitState()

    /** Initialization in progress. */
    object InProgress : TapInitState()

    /** Initialization completed successfully. */
    object Success : TapInitState()

    /** Initialization failed. */
    data class Failed(val errorCode: Int, val errorMsg: String) : TapInitState()
}
