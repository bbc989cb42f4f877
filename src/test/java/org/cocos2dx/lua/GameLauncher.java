/*
 * Runs the app's start-up as one test with no assertions. It finds the launcher activity named in
 * the manifest, builds it, makes the engine's start-up calls in order, and prints each call. It
 * then prints the TapTap init outcome, two values the engine reads, and every callback recorded by
 * EngineShadows.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity on Robolectric's Android and makes the Lua
 * engine's start-up calls, printing what comes back. Run: mvn -q test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void start() throws Exception {
        EngineShadows.freshStart();
        Context app = RuntimeEnvironment.getApplication();
        // Android returns null when the manifest declares no launcher activity, and the next line
        // then throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launch " + launcher.getName());
        Robolectric.buildActivity(launcher, launch).setup();

        System.out.println("engine -> JniGameLogic.registerThirdPartySdk()");
        JniGameLogic.registerThirdPartySdk();
        System.out.println("engine -> TapSdkManager.init()");
        TapSdkManager.init();
        String voice = new File(app.getFilesDir(), "voice").getPath();
        System.out.println("engine -> JniRecorder.onInitRecorder(" + voice + ")");
        JniRecorder.onInitRecorder(voice);
        // Runs the work that the start-up calls posted to the main thread, so init has ended
        // before the callback is added; a late callback is still told the outcome.
        shadowOf(Looper.getMainLooper()).idle();

        TapTapSdk.addInitCallback(new TapInitCallback() {
            @Override
            public void onInitSuccess() {
                System.out.println("TapTap SDK init: success");
            }

            @Override
            public void onInitFail(int errorCode, String errorMsg) {
                System.out.println("TapTap SDK init: failed " + errorCode + " " + errorMsg);
            }
        });
        // Read only after registration and the idle, since GameShellTest shows the OAID stays
        // empty until the SDKs register.
        System.out.println("engine -> JniGameLogic.GetOaid() = \"" + JniGameLogic.GetOaid() + "\"");
        System.out.println("engine -> JniRecorder.isPlayingSound() = " + JniRecorder.isPlayingSound());
        System.out.println("engine callbacks: " + EngineShadows.calls);
    }
}
