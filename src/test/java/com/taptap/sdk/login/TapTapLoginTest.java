/*
 * Tests login from the game's TapSdkManager through to the strings the engine receives. Before
 * each test, an AppActivity is built, engine state is reset, a local ComplianceServer is started
 * with user "o1", and init runs. TapTapApp supplies the authorizing answer, and
 * EngineShadows.await reads the engine call that results. The tests cover a kept account and
 * logout, cancelled or incomplete answers, real-name checks without the app, and an init that
 * throws.
 */
package com.taptap.sdk.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.content.Context;

import com.taptap.sdk.compliance.internal.TapComplianceInternal;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.internal.TapTapLoginActivity;

import compliance.server.ComplianceServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.EngineShadows;
import org.cocos2dx.lua.TapSdkManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TapTapLoginTest {
    /**
     * The account JSON the authorizing app returns, with token fields in camelCase.
     */
    private static final String ACCOUNT = "{\"openId\":\"o1\",\"unionId\":\"u1\",\"name\":\"Ann\",\"accessToken\":"
        + "{\"kid\":\"k1\",\"tokenType\":\"mac\",\"macKey\":\"m1\",\"macAlgorithm\":\"hmac-sha-1\"}}";
    /**
     * What the engine must receive: ids and name separated by spaces, then the token with its keys
     * in snake_case, so the test also checks that conversion.
     */
    private static final String SUCCESS = "nativeTapLoginSuccess o1 u1 Ann {\"kid\":\"k1\",\"token_type\":\"mac\","
        + "\"mac_key\":\"m1\",\"mac_algorithm\":\"hmac-sha-1\"}";
    private ComplianceServer server;

    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        EngineShadows.freshStart();
        server = ComplianceServer.start();
        // The user id matches openId in ACCOUNT.
        server.registerUser("o1", 20);
        TapSdkManager.init();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Each test starts its own server, so it is closed here.
        server.close();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Clears earlier calls so that await, which returns the first match, finds this login's
     * result.
     */
    private static String loginAnswered(int resultCode, String account, String expect) throws Exception {
        EngineShadows.calls.clear();
        TapSdkManager.login();
        TapTapApp.answer(resultCode, account);
        return EngineShadows.await(expect);
    }

    @Test
    public void loginKeepsAccountUntilLogout() throws Exception {
        TapTapApp.install();
        assertEquals(SUCCESS, loginAnswered(Activity.RESULT_OK, ACCOUNT, "nativeTapLogin"));
        EngineShadows.calls.clear();
        TapSdkManager.login();
        // A second login succeeds again without starting any activity, which shows the account was
        // kept.
        assertEquals(SUCCESS, EngineShadows.await("nativeTapLogin"));
        assertNull(nextStarted());
        // After login the compliance module holds the openId; logout below resets it to an empty
        // string.
        assertEquals("o1", TapComplianceInternal.INSTANCE.getUserId());
        TapTapLogin.logout();
        assertEquals("", TapComplianceInternal.INSTANCE.getUserId());
        assertEquals(SUCCESS, loginAnswered(Activity.RESULT_OK, ACCOUNT, "nativeTapLogin"));
        TapSdkManager.logout();
        // Logging out through the game's manager also clears the current account.
        assertNull(TapTapLogin.getCurrentTapAccount());
    }

    @Test
    public void cancelOrIncompleteAnswerFails() throws Exception {
        TapTapApp.install();
        TapSdkManager.login();
        // The login activity is built by hand here so that its outgoing request can be inspected.
        ShadowActivity login = shadowOf(Robolectric.buildActivity(TapTapLoginActivity.class, nextStarted()).setup().get());
        Intent ask = login.getNextStartedActivity();
        assertEquals("YOUR_TAPTAP_CLIENT_ID", ask.getStringExtra("client_id"));
        assertArrayEquals(new String[]{"public_profile"}, ask.getStringArrayExtra("scopes"));
        // A cancelled answer reaches the engine as code -2.
        login.receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("nativeTapLoginFail -2 cancel", EngineShadows.await("nativeTapLogin"));
        // An account with only openId counts as no account and fails with -1; nothing is stored.
        assertEquals("nativeTapLoginFail -1 TapTap authorization returned no account",
            loginAnswered(Activity.RESULT_OK, "{\"openId\":\"o1\"}", "nativeTapLogin"));
        assertNull(TapTapLogin.getCurrentTapAccount());
    }

    @Test
    public void realNameLogsInFirstAndFailsWithoutTapTapApp() throws Exception {
        // Real-name starts a login first; with no authorizing app installed, that login fails with
        // -1.
        TapSdkManager.startRealName();
        Robolectric.buildActivity(TapTapLoginActivity.class, nextStarted()).setup();
        assertEquals("nativeTapLoginFail -1 TapTap app not installed", EngineShadows.await("nativeTap"));
        TapTapSdkOptions options = TapTapKit.INSTANCE.getSdkOptions();
        // Removing the options makes loginWithScopes see an uninitialized SDK; they are restored
        // before asserting, so a failed assertion still leaves them in place.
        TapTapKit.INSTANCE.setSdkOptions(null);
        String[] fail = {null};
        TapTapLogin.loginWithScopes(AppActivity.getInstance(), new String[0], new TapTapCallback<TapTapAccount>() {
            public void onSuccess(TapTapAccount account) {}

            public void onFail(TapTapException e) {
                fail[0] = e.getMessage();
            }
        });
        TapTapKit.INSTANCE.setSdkOptions(options);
        assertEquals("TapTap SDK is not initialized", fail[0]);
        // The refused login starts no activity.
        assertNull(nextStarted());
    }

    /**
     * Replaces TapTapSdk.init with one that throws; instrumentedPackages is needed because
     * Robolectric applies shadows only to instrumented classes.
     */
    @Implements(TapTapSdk.class)
    public static class ThrowingInit {
        @Implementation
        protected static void init(Context context, TapTapSdkOptions sdk, TapTapComplianceOptions compliance) {
            throw new IllegalStateException("no init");
        }
    }

    @Test
    @Config(instrumentedPackages = "com.taptap.sdk.core", shadows = ThrowingInit.class)
    public void initThatThrowsFailsLoginAndRealName() throws Exception {
        // init in setup already threw under this config, so login reports -3 with the exception
        // text.
        TapSdkManager.login();
        assertEquals("nativeTapLoginFail -3 tap init failed: java.lang.IllegalStateException: no init",
            EngineShadows.await("nativeTap"));
        // Both results start with "nativeTap", so the login failure is cleared to keep await from
        // returning it again.
        EngineShadows.calls.clear();
        TapSdkManager.startRealName();
        assertEquals("nativeTapComplianceResult 1200 tap init failed: java.lang.IllegalStateException: no init",
            EngineShadows.await("nativeTap"));
    }
}
