/*
 * Tests the core SDK's init path as the game drives it. Each test first resets the game's init
 * flags with EngineShadows.freshStart. initWith calls TapTapSdk.init, adds any callback only after
 * init returns, and idles the main looper so queued outcomes are delivered. Callbacks from
 * callback() append what they hear to told, so one assertion can check the order of outcomes
 * across several inits. Other tests check that login waits for init, that session-aware callbacks
 * get one session per init, that the API host follows region and the RND flag, and that listed
 * services resolve.
 */
package com.taptap.sdk.core

import android.os.Looper
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.compliance.model.LoginServiceInjector
import com.taptap.sdk.compliance.option.TapTapComplianceOptions
import com.taptap.sdk.initializer.api.*
import com.taptap.sdk.kit.internal.*
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.storage.OpenLogServiceInjector
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.services.Sdk_tap_core_ServiceFactory
import org.cocos2dx.lua.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTest {
    /**
     * Receives "ok" or "fail <code>" from every callback() of one test, in delivery order.
     */
    private val told = mutableListOf<String>()

    @Before
    fun setUp() = EngineShadows.freshStart()

    /**
     * The callback is registered after init has been called, so the tests show that a late
     * callback is still told; the looper idle runs the posted delivery.
     */
    private fun initWith(id: String, token: String, region: Int, callback: TapInitCallback? = null) {
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions(id, token, region),
            TapTapComplianceOptions(true, false))
        callback?.let { TapTapSdk.addInitCallback(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun callback() = object : TapInitCallback {
        override fun onInitSuccess() { told += "ok" }
        override fun onInitFail(errorCode: Int, errorMsg: String) { told += "fail $errorCode" }
    }

    @Test
    fun loginWaitsForInitSuccess() {
        val activity = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        TapSdkManager.init()
        TapSdkManager.login()
        // Login was asked for before the looper ran, so nothing has started yet; only after the
        // idle below does the login activity open.
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.taptap.sdk.login.internal.TapTapLoginActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun outcomeToldOnceBeforeAndAfterInitEnds() {
        // Trace: the blank id gives "fail 1000" to this callback and to the one added next, the
        // empty token gives 1000, region 7 gives 1001, and the last init gives "ok". Five entries
        // for five callbacks show that each one is told once, with the outcome of the init it
        // followed.
        initWith(" ", "token", 0, callback())
        TapTapSdk.addInitCallback(callback())
        initWith("id", "", 0, callback())
        initWith("id", "token", 7, callback())
        initWith("id", "token", 0, callback())
        assertEquals(listOf("fail 1000", "fail 1000", "fail 1000", "fail 1001", "ok"), told)
    }

    @Test
    fun sessionAwareGetsSessionOfEachInit() {
        val sessions = mutableListOf<Long>()
        val aware = object : SessionAwareTapInitCallback {
            override fun onInitSuccess(session: Long) { sessions += session }
            override fun onInitFail(errorCode: Int, errorMsg: String, session: Long) { sessions += -session }
        }
        initWith("id", "token", 0, aware)
        initWith("", "token", 0, aware)
        // The successful init records session s and the failing one records -(s + 1), so each
        // init's session is one more than the last; the same object, added twice, is told once per
        // init.
        assertEquals(listOf(sessions[0], -sessions[0] - 1), sessions)
    }

    @Test
    fun apiHostFollowsRegionAndRnd() {
        // For region 1 and then region 0, reads the host with isRND false and then true, giving
        // the four hosts in the expected order.
        val hosts = listOf(1, 0).flatMap { region ->
            initWith("id", "token", region)
            listOf(false, true).map { TapTapKit.isRND = it; TapSDKHost.apiHost }
        }
        // TapTapKit is a process-wide object, so the flag is reset before asserting; otherwise it
        // would leak into later tests.
        TapTapKit.isRND = false
        assertEquals(listOf("api-global.example", "rnd-global.example", "api-cn.example", "rnd-cn.example"), hosts)
    }

    @Test
    fun servicesAreFoundAfterInit() {
        initWith("id", "token", 0)
        // Every key the generated factory lists must resolve through ServiceManager once init has
        // run.
        Sdk_tap_core_ServiceFactory().provide().keys.forEach { assertNotNull(ServiceManager.getService(it)) }
        assertTrue(LoginServiceInjector() is LoginService)
        assertTrue(OpenLogServiceInjector() is OpenLogService)
    }
}
