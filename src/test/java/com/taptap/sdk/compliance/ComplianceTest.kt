/*
 * Robolectric tests that run login and real-name checks through the game's TapSdkManager against a
 * local ComplianceServer. Every result that reaches the engine bridge is recorded with the anti
 * configs cached at that moment, so the tests check both what was reported and the state at
 * delivery.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.compliance.bean.UserAntiConfig
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.internal.enginebridge.registerComplianceCallback
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapApp
import com.taptap.sdk.login.TapTapLogin
import compliance.server.ComplianceServer
import org.cocos2dx.lua.AppActivity
import org.cocos2dx.lua.EngineShadows
import org.cocos2dx.lua.TapSdkManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComplianceTest {
    private lateinit var server: ComplianceServer
    private val bridge = mutableListOf<String>()

    @Before
    fun setUp() {
        EngineShadows.freshStart()
        server = ComplianceServer.start()
        Robolectric.buildActivity(AppActivity::class.java).setup()
        TapTapApp.install()
        registerComplianceCallback(object : EngineBridgeCallback {
            override fun onResult(result: String) {
                // Each entry pairs the JSON result with UserModel's and TapComplianceSettings'
                // configs at delivery, for example {"code":500} followed by both configs.
                bridge += "$result ${UserModel.currentUser?.antiConfig}/${TapComplianceSettings.userAntiConfig}"
            }
        })
    }

    @After
    fun tearDown() = server.close()

    private fun login(openId: String, kid: String?): String? {
        TapSdkManager.login()
        // Runs the main-looper work queued by TapSdkManager.login before the answer is given.
        shadowOf(Looper.getMainLooper()).idle()
        // A null kid gives an account without an accessToken, so handleVerifyResult has no token
        // to fall back on.
        val token = kid?.let { AccessToken(it, "mac", "key-$it", "hmac-sha-1") }
        TapTapApp.answer(Activity.RESULT_OK, TapJson.json.encodeToString(TapTapAccount(openId, "u-$openId", "n", token)))
        return EngineShadows.await("nativeTapLogin")
    }

    private fun realName(): String? {
        // Cleared so that await finds this check's result and not one left over from login.
        EngineShadows.calls.clear()
        TapSdkManager.startRealName()
        return EngineShadows.await("nativeTapComplianceResult")
    }

    @Test
    fun verifiedUserLogsInPassesRealNameAndIsForgottenWhenLoggedOut() {
        server.registerUser("v1", 30)
        assertTrue(login("v1", "k1")!!.startsWith("nativeTapLoginSuccess v1 u-v1 n {"))
        assertEquals("nativeTapComplianceResult 500 ", realName())
        val adult = UserAntiConfig(true)
        // There are two entries because login and realName each end in 500; UserAntiConfig(true)
        // must equal the config both caches hold.
        assertEquals(listOf("{\"code\":500} $adult/$adult", "{\"code\":500} $adult/$adult"), bridge)
        assertEquals("v1", UserModel.currentUser!!.userId)
        TapTapLogin.logout()
        // Runs queued main-thread work before checking that the logout reset UserModel and the
        // cached config.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(UserModel.currentUser)
        assertNull(TapComplianceSettings.userAntiConfig)
    }

    @Test
    fun userVerifiedThroughTapTokenLogsInUntilLogout() {
        server.registerTapToken("k2", 15)
        assertTrue(login("t2", "k2")!!.startsWith("nativeTapLoginSuccess t2"))
        assertEquals(UserAntiConfig(false, 60), UserModel.currentUser!!.antiConfig)
        TapSdkManager.logout()
        assertNull(UserModel.currentUser)
        // Unlike the first test, the main looper is not idled; the caches are expected to be clear
        // as soon as TapSdkManager.logout returns.
        assertNull(TapTapLogin.getCurrentTapAccount())
    }

    @Test
    fun unverifiedUserUnknownTokenAndServerDownGet1200() {
        // u3 has no token, so handleVerifyResult reports 1200 instead of trying the tap token.
        assertEquals("nativeTapLoginFail 1200 compliance code=1200", login("u3", null))
        // startup's exit resets tapTokenTried, so a repeated check reaches the same outcome.
        assertEquals("nativeTapComplianceResult 1200 compliance code=1200", realName())
        TapSdkManager.logout()
        EngineShadows.calls.clear()
        // The server does not know this kid, so a tap-token request is made and is expected to end
        // in 1200.
        assertEquals("nativeTapLoginFail 1200 compliance code=1200", login("u4", "unknown"))
        val url = System.getProperty("tapsdk.api.url")
        server.close()
        // The value read before close is set again so that, whatever close does to the property,
        // getApi keeps targeting the closed server and the config request fails.
        System.setProperty("tapsdk.api.url", url)
        assertEquals("nativeTapComplianceResult 1200 compliance code=1200", realName())
        // Four descriptions in the order of the four failures, each delivered with both caches
        // null.
        assertEquals(listOf("用户未完成实名认证", "用户未完成实名认证", "实名认证查询失败", "应用配置参数无效").map {
            "{\"code\":1200,\"extras\":{\"description\":\"$it\"}} null/null"
        }, bridge)
        assertNull(UserModel.currentUser)
    }
}
