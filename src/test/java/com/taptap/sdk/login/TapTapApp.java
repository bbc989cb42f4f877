/*
 * Drives the authorizing-app side of login in tests. install makes the package manager resolve
 * TapTapLoginActivity.ACTION_AUTHORIZE to an activity, so the SDK finds the app present. answer
 * then builds the login activity that the SDK started and feeds back a chosen result. Tests call
 * install before login and answer after TapSdkManager.login.
 */
package com.taptap.sdk.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.taptap.sdk.login.internal.TapTapLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Plays the TapTap app, which authorizes a player for TapTapLoginActivity. */
public final class TapTapApp {
    /** Registers a TapTap app that takes the authorization intent. */
    public static void install() {
        ComponentName app = new ComponentName("com.taptap", "com.taptap.AuthorizeActivity");
        IntentFilter filter = new IntentFilter(TapTapLoginActivity.ACTION_AUTHORIZE);
        // Implicit activity starts only match filters that have the default category, so without
        // it the action would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter is attached to this component, which is added first; IfNotPresent avoids a
        // duplicate when install runs twice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Idles, starts the next started activity (the login activity), answers its request; accountJson may be null. */
    public static void answer(int resultCode, String accountJson) {
        // Runs the queued login start so the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Setting up the login activity makes it start its own authorization request, which is
        // read next.
        ShadowActivity login = shadowOf(Robolectric.buildActivity(TapTapLoginActivity.class, started).setup().get());
        Intent request = login.getNextStartedActivity();
        // A null accountJson returns no data intent, as a cancelled app would.
        login.receiveResult(request, resultCode,
            accountJson == null ? null : new Intent().putExtra(TapTapLoginActivity.EXTRA_ACCOUNT, accountJson));
        // Lets the callbacks posted from the result reach the engine.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
