/*
 * Records every native callback that the Java layer makes into the engine. The shadow classes
 * replace native methods of JniRecorder, TapSdkManager and WXPayEntryActivity with methods that
 * print a line and add it to calls. Tests clear calls, act, then await a prefix while the main
 * looper runs. freshStart resets TapSdkManager's private static init state by reflection, and
 * reads and writes of calls lock on the list.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorderen.ywzj.wxapi.WXPayEntryActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the Lua engine's part: binds the native callbacks of the Java layer, prints and records
 * each call.
 */
public final class EngineShadows {
    /**
     * Each entry is the method name followed by its arguments, separated by spaces; tests compare
     * these strings exactly.
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Callbacks may arrive from worker threads, so adding under the lock keeps await from scanning
     * a list that is changing.
     */
    static void record(String call) {
        System.out.println("engine <- " + call);
        synchronized (calls) {
            calls.add(call);
        }
    }

    /**
     * The engine starts each run with a new process: forgets the calls and TapSdkManager's init state,
     * which a test JVM would keep from an earlier test. Its compliance callback stays registered, as
     * the compliance module keeps it too.
     */
    public static void freshStart() throws ReflectiveOperationException {
        calls.clear();
        // setBoolean with a null target works only because these are static fields; a renamed
        // field makes getDeclaredField throw, so setup fails instead of running against stale
        // state.
        for (String flag : new String[]{"sInited", "sInitSuccess", "sInitFailed", "sInitCallbackRegistered"}) {
            Field field = TapSdkManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        Field pending = TapSdkManager.class.getDeclaredField("sPendingAction");
        pending.setAccessible(true);
        // Clears any action queued while waiting for init, so an earlier test's pending login is
        // not replayed.
        pending.setInt(null, 0);
    }

    /** Runs the main looper until a call starting with prefix arrives; returns it, or null after ten seconds. */
    public static String await(String prefix) throws InterruptedException {
        // 200 rounds with a 50 ms sleep give about ten seconds. Each round idles the looper so
        // that posted callbacks run, then returns the oldest matching call, not the newest.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Implements(JniRecorder.class)
    public static class Recorder {
        @Implementation
        protected static void nativeOnRecordFinish(String path) {
            record("nativeOnRecordFinish " + path);
        }

        @Implementation
        protected static void nativeOnAudioPlayStart() {
            record("nativeOnAudioPlayStart");
        }

        @Implementation
        protected static void nativeOnAudioPlayStop() {
            record("nativeOnAudioPlayStop");
        }

        @Implementation
        protected static void nativeOnAudioPlayComplete() {
            record("nativeOnAudioPlayComplete");
        }
    }

    @Implements(TapSdkManager.class)
    public static class Tap {
        @Implementation
        protected static void nativeTapLoginSuccess(String openId, String unionId, String name, String tokenJson) {
            record("nativeTapLoginSuccess " + openId + " " + unionId + " " + name + " " + tokenJson);
        }

        @Implementation
        protected static void nativeTapLoginFail(int code, String msg) {
            record("nativeTapLoginFail " + code + " " + msg);
        }

        @Implementation
        protected static void nativeTapComplianceResult(int code, String msg) {
            record("nativeTapComplianceResult " + code + " " + msg);
        }
    }

    @Implements(WXPayEntryActivity.class)
    public static class WechatPay extends ShadowActivity {
        @Implementation
        protected static void nativeWechatPaySuccess(String orderId) {
            record("nativeWechatPaySuccess " + orderId);
        }

        @Implementation
        protected static void nativeWechatPayCancel() {
            record("nativeWechatPayCancel");
        }
    }
}
