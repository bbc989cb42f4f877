/*
 * init records the options in TapTapKit, registers the core and login service tables, and posts
 * runInit to the main looper under a new session number. lock guards session, state and
 * pendingCallbacks. runInit publishes its result only while its session is still the latest, and
 * callbacks added while Idle or InProgress wait in pendingCallbacks until then.
 */
package com.taptap.sdk.core

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.initializer.api.TapInitCallback
import com.taptap.sdk.initializer.api.TapInitErrorCode
import com.taptap.sdk.initializer.api.TapInitState
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.services.Sdk_tap_core_ServiceFactory
import com.taptap.sdk.services.Sdk_tap_login_ServiceFactory

/**
 * Entry point of the SDK. Each init is a new session whose outcome is told, on the main thread, to
 * every callback added before it ends; a callback added later is told the last outcome at once.
 */
object TapTapSdk {
    private val lock = Any()
    private val pendingCallbacks = ArrayList<TapInitCallback>()
    /**
     * Every init increments this; a run compares its captured value with it to learn whether a
     * newer init has started.
     */
    private var session = 0L
    private var state: TapInitState = TapInitState.Idle

    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, complianceOptions: TapTapComplianceOptions) {
        // State and session change before anything else, so a callback added during the rest of
        // init is queued instead of being told the old outcome.
        val current = synchronized(lock) {
            state = TapInitState.InProgress
            ++session
        }
        // Stores the application context when there is one, so the caller's activity is not kept
        // alive.
        TapTapKit.context = context.applicationContext ?: context
        TapTapKit.sdkOptions = sdkOptions
        TapTapKit.complianceOptions = complianceOptions
        ServiceManager.register(Sdk_tap_core_ServiceFactory().provide())
        ServiceManager.register(Sdk_tap_login_ServiceFactory().provide())
        // The init runs on the main thread after the caller returns, so a callback added right after
        // init waits for its outcome.
        Handler(Looper.getMainLooper()).post { runInit(current, sdkOptions) }
    }

    @JvmStatic
    fun addInitCallback(callback: TapInitCallback) {
        val (ended, current) = synchronized(lock) {
            // Idle counts as pending too, so a callback added before any init waits for the first
            // one to end.
            if (state == TapInitState.Idle || state == TapInitState.InProgress) {
                pendingCallbacks += callback
                return
            }
            state to session
        }
        tell(callback, ended, current)
    }

    private fun runInit(current: Long, sdkOptions: TapTapSdkOptions) {
        // A missing InitializerService registration becomes an INTERNAL_ERROR failure.
        val result = ServiceManager.getService(InitializerService::class.java)?.init(sdkOptions)
            ?: TapInitState.Failed(TapInitErrorCode.INTERNAL_ERROR, "no InitializerService")
        val callbacks = synchronized(lock) {
            // A newer init supersedes this one; its own outcome is told.
            if (current != session) return
            state = result
            // The queue is copied and cleared under the lock, so each pending callback is told at
            // most once.
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        if (result is TapInitState.Failed) {
            logError("init failed: ${result.errorCode} ${result.errorMsg}")
        } else {
            logInfo("init success, session $current")
        }
        callbacks.forEach { tell(it, result, current) }
    }

    /**
     * session is the run's own number, passed to a SessionAwareTapInitCallback so it can tell the
     * outcomes of successive inits apart.
     */
    private fun tell(callback: TapInitCallback, result: TapInitState, session: Long) {
        val task = Runnable {
            when {
                result is TapInitState.Failed && callback is SessionAwareTapInitCallback ->
                    callback.onInitFail(result.errorCode, result.errorMsg, session)
                result is TapInitState.Failed -> callback.onInitFail(result.errorCode, result.errorMsg)
                callback is SessionAwareTapInitCallback -> callback.onInitSuccess(session)
                else -> callback.onInitSuccess()
            }
        }
        // On the main thread the callback runs at once; on any other thread it is posted, so it
        // always runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else Handler(Looper.getMainLooper()).post(task)
    }
}
