/*
 * Connects the game's native layer to the TapTap SDK for login and real-name compliance checks.
 * The public entry points hop to the Android main thread, run SDK init lazily, and park one
 * pending action if the asynchronous init callback has not reported yet; that callback later runs
 * or fails the parked action. Both the login and real-name flows end in TapTapCompliance.startup.
 * A single compliance callback then uses sMode to decide whether to report the result as a login
 * or as a compliance result. Every result returns to native code through methods posted to the GL
 * thread, and dbg copies log lines into a file.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.AccessToken;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;

public class TapSdkManager {

    private static final String TAG = "TapSdkManager";
    private static final String CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
    private static final String CLIENT_TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";

    /**
     * Values for sMode, which tells the shared compliance callback which native reporter to use
     * for the outcome of the latest startup call.
     */
    private static final int MODE_LOGIN = 0;
    private static final int MODE_REALNAME = 1;

    // 待 init 完成后自动执行的动作
    private static final int PENDING_NONE = 0;
    /**
     * There is a single pending slot, so a later call overwrites an earlier one: login then
     * startRealName before init completes leaves only PENDING_REALNAME to run.
     */
    private static final int PENDING_LOGIN = 1;
    private static final int PENDING_REALNAME = 2;

    /**
     * sInited means TapTapSdk.init returned without throwing. sInitSuccess and sInitFailed are set
     * only by the async init callback. Between those two moments all three flags let callers park
     * work instead of starting it.
     */
    private static volatile boolean sInited = false;
    private static volatile boolean sInitSuccess = false;
    private static volatile boolean sInitFailed = false;
    /**
     * Holds the exception text or the callback's code and message, and stays empty until a failure
     * occurs.
     */
    private static volatile String sInitFailMsg = "";
    private static volatile int sPendingAction = PENDING_NONE;

    private static volatile boolean sComplianceCallbackRegistered = false;
    private static volatile boolean sInitCallbackRegistered = false;
    /**
     * Written just before each TapTapCompliance.startup call and read when the compliance result
     * arrives.
     */
    private static int sMode = MODE_LOGIN;
    /**
     * The first dbg write in a process opens the log file without append, which truncates it;
     * every later write appends.
     */
    private static boolean sLogFileInited = false;

    /**
     * Created lazily on the first post from a background thread and reused afterwards.
     */
    private static Handler sMainHandler;

    /**
     * Returns without posting anything when there is no activity, so init is then attempted again
     * by the next login or startRealName.
     */
    public static void init() {
        Activity activity = AppActivity.getInstance();
        if (activity == null) {
            Log.e(TAG, "init: activity is null");
            return;
        }
        postOnMain(new Runnable() {
            @Override
            public void run() {
                initOnMainThread(activity);
            }
        });
    }

    /**
     * Idempotent once sInited is set. If TapTapSdk.init throws, sInited stays false and
     * sInitFailMsg records why, so the caller reports -3 or 1200 and a later call retries init.
     */
    private static void initOnMainThread(Activity activity) {
        if (sInited) {
            return;
        }
        dbg("initOnMainThread begin");
        try {
            TapTapSdkOptions tapOptions = new TapTapSdkOptions(
                CLIENT_ID,
                CLIENT_TOKEN,
                0
            );
            tapOptions.setEnableLog(true);

            TapTapComplianceOptions options = new TapTapComplianceOptions(
                true,
                false
            );

            TapTapSdk.init(
                activity.getApplicationContext(),
                tapOptions,
                options
            );

            // sInited is set only after the callback is registered, which makes the guard in
            // registerInitCallback and the sInited check agree.
            registerInitCallback();
            sInited = true;
            dbg("TapSdk init success");
        } catch (Throwable e) {
            sInitFailMsg = String.valueOf(e);
            dbg("TapSdk init failed: " + e);
            Log.e(TAG, "TapSdk init failed", e);
        }
    }

    /**
     * Every outcome is reported asynchronously. A pass arrives through the compliance callback,
     * and failures arrive through notifyLoginFail, either directly or from the init or login
     * callbacks.
     */
    public static void login() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                dbg("login called, inited=" + sInited
                    + ", initSuccess=" + sInitSuccess
                    + ", initFailed=" + sInitFailed);
                final Activity activity = AppActivity.getInstance();
                if (activity == null) {
                    // Login failure codes used here: -1 for a missing activity or login error, -2
                    // for cancel, -3 when init failed.
                    notifyLoginFail(-1, "activity is null");
                    return;
                }

                if (!sInited) {
                    initOnMainThread(activity);
                }
                // sInitFailed is set only by onInitFail; an init that threw leaves sInited false,
                // fails this call and is retried by the next one.
                if (sInitFailed || !sInited) {
                    notifyLoginFail(-3, "tap init failed: " + sInitFailMsg);
                    return;
                }
                // Init is running but has not reported. The login is parked, and onInitSuccess or
                // onInitFail resolves it later.
                if (!sInitSuccess) {
                    sPendingAction = PENDING_LOGIN;
                    dbg("login: init not finished, pending");
                    return;
                }

                doLoginAfterInit();
            }
        });
    }

    /**
     * The compliance exit and the login logout sit in separate try blocks, so a failure in the
     * first does not skip the second. Init state and registered callbacks are kept, so the next
     * login does not re-init.
     */
    public static void logout() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    TapTapCompliance.exit();
                } catch (Throwable e) {
                    Log.e(TAG, "compliance exit error", e);
                }
                try {
                    TapTapLogin.logout();
                    dbg("tap logout done");
                } catch (Throwable e) {
                    Log.e(TAG, "logout error", e);
                }
            }
        });
    }

    /**
     * Mirrors login, but reports each failure as compliance code 1200 through the compliance
     * channel.
     */
    public static void startRealName() {
        postOnMain(new Runnable() {
            @Override
            public void run() {
                final Activity activity = AppActivity.getInstance();
                if (activity == null) {
                    notifyComplianceResult(1200, "activity is null");
                    return;
                }

                if (!sInited) {
                    initOnMainThread(activity);
                }
                if (sInitFailed || !sInited) {
                    notifyComplianceResult(1200, "tap init failed: " + sInitFailMsg);
                    return;
                }
                if (!sInitSuccess) {
                    sPendingAction = PENDING_REALNAME;
                    dbg("startRealName: init not finished, pending");
                    return;
                }

                doRealNameAfterInit();
            }
        });
    }

    // 注册 init 回调，只注册一次
    private static void registerInitCallback() {
        if (sInitCallbackRegistered) {
            return;
        }
        sInitCallbackRegistered = true;
        TapTapSdk.addInitCallback(new TapInitCallback() {
            @Override
            public void onInitSuccess() {
                dbg("onInitSuccess: register compliance callback");
                // The compliance callback is registered before the parked action runs, because
                // that action calls startup and its result needs a listener.
                sInitSuccess = true;
                registerComplianceCallback();
                // The pending value is read and cleared first, so a parked action runs at most
                // once.
                int action = sPendingAction;
                sPendingAction = PENDING_NONE;
                if (action == PENDING_LOGIN) {
                    dbg("onInitSuccess: run pending login");
                    doLoginAfterInit();
                } else if (action == PENDING_REALNAME) {
                    dbg("onInitSuccess: run pending realname");
                    doRealNameAfterInit();
                }
            }

            @Override
            public void onInitFail(int code, String msg) {
                dbg("onInitFail code=" + code + " msg=" + msg);
                sInitFailed = true;
                sInitFailMsg = "code=" + code + ", msg=" + (msg == null ? "" : msg);
                // A parked login receives the SDK's own failure code, not -3. A parked real-name
                // request is always reported as 1200.
                int action = sPendingAction;
                sPendingAction = PENDING_NONE;
                if (action == PENDING_LOGIN) {
                    notifyLoginFail(code, "tap init fail: " + sInitFailMsg);
                } else if (action == PENDING_REALNAME) {
                    notifyComplianceResult(1200, "tap init fail: " + sInitFailMsg);
                }
            }
        });
    }

    /**
     * Both paths to success only start compliance. The login result is sent later by the
     * compliance callback; only cancel and failure are reported from here.
     */
    private static void doLoginAfterInit() {
        final Activity activity = AppActivity.getInstance();
        if (activity == null) {
            notifyLoginFail(-1, "activity is null");
            return;
        }

        sMode = MODE_LOGIN;

        // A cached account skips the login UI and goes straight to the compliance check with its
        // openId.
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account != null) {
            dbg("login: use cached account, openId=" + account.getOpenId());
            Log.i(TAG, "login: use cached account, openId=" + account.getOpenId());
            TapTapCompliance.startup(activity, account.getOpenId());
            return;
        }

        String[] scopes = new String[]{"public_profile"};
        TapTapLogin.loginWithScopes(activity, scopes, new TapTapCallback<TapTapAccount>() {
            @Override
            public void onSuccess(TapTapAccount account) {
                dbg("login onSuccess, openId=" + account.getOpenId() + ", then startup");
                Log.i(TAG, "login onSuccess, openId=" + account.getOpenId());
                TapTapCompliance.startup(activity, account.getOpenId());
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "login onCancel");
                notifyLoginFail(-2, "cancel");
            }

            @Override
            public void onFail(TapTapException exception) {
                // Falls back to a fixed message when the exception or its message is null, so the
                // native side never gets a null string.
                String msg = exception == null || exception.getMessage() == null
                    ? "tap login fail"
                    : exception.getMessage();
                Log.e(TAG, "login onFail: " + msg);
                notifyLoginFail(-1, msg);
            }
        });
    }

    /**
     * With no signed-in account this defers to login(), which sets sMode to MODE_LOGIN. The
     * eventual result is then reported through the login channel, not as a compliance result.
     */
    private static void doRealNameAfterInit() {
        final Activity activity = AppActivity.getInstance();
        if (activity == null) {
            notifyComplianceResult(1200, "activity is null");
            return;
        }

        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account == null) {
            // 没有已登录账号，先走登录流程
            login();
            return;
        }

        // Set before startup so that the shared callback takes the real-name branch for this
        // result.
        sMode = MODE_REALNAME;
        TapTapCompliance.startup(activity, account.getOpenId());
    }

    /**
     * The flag is set only after the registration call returns. If registration throws, the flag
     * stays unset and a later init success tries again.
     */
    private static void registerComplianceCallback() {
        if (sComplianceCallbackRegistered) {
            return;
        }

        TapTapCompliance.registerComplianceCallback(new TapTapComplianceCallback() {
            @Override
            public void onComplianceResult(int code, Map<String, ?> extra) {
                dbg("onComplianceResult code=" + code + ", mode=" + sMode);
                Log.i(TAG, "onComplianceResult code=" + code + ", mode=" + sMode);
                // Only 500 counts as passing. For example, 500 in login mode with an account gives
                // notifyLoginSuccess, while any other code X is forwarded as-is with the message
                // "compliance code=X" to whichever channel sMode selects.
                if (code == 500) {
                    TapTapAccount account = TapTapLogin.getCurrentTapAccount();
                    // Even with a pass, a missing account is turned into code 1200 on the channel
                    // chosen by sMode.
                    if (account == null) {
                        if (sMode == MODE_REALNAME) {
                            notifyComplianceResult(1200, "current tap account is null");
                        } else {
                            notifyLoginFail(1200, "compliance success but account is null");
                        }
                        return;
                    }
                    if (sMode == MODE_REALNAME) {
                        notifyComplianceResult(500, "");
                    } else {
                        notifyLoginSuccess(account);
                    }
                } else {
                    String msg = "compliance code=" + code;
                    if (sMode == MODE_REALNAME) {
                        notifyComplianceResult(code, msg);
                    } else {
                        notifyLoginFail(code, msg);
                    }
                }
            }
        });
        sComplianceCallbackRegistered = true;
    }

    /**
     * All fields are read and converted from null to empty on the calling thread. Only the native
     * call is posted to the GL thread.
     */
    private static void notifyLoginSuccess(TapTapAccount account) {
        final String openId = safe(account.getOpenId());
        final String unionId = safe(account.getUnionId());
        final String name = safe(account.getName());
        final String tokenJson = buildTokenJson(account.getAccessToken());
        dbg("notifyLoginSuccess openId=" + openId + " name=" + name + " tokenLen=" + tokenJson.length());

        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeTapLoginSuccess(openId, unionId, name, tokenJson);
            }
        });
    }

    /**
     * A null token yields "{}". A JSON error yields an empty string, so callers still get a
     * non-null value.
     */
    private static String buildTokenJson(AccessToken token) {
        try {
            JSONObject obj = new JSONObject();
            if (token != null) {
                obj.put("kid", safe(token.getKid()));
                obj.put("token_type", safe(token.getTokenType()));
                obj.put("mac_key", safe(token.getMacKey()));
                obj.put("mac_algorithm", safe(token.getMacAlgorithm()));
            }
            return obj.toString();
        } catch (Exception e) {
            Log.e(TAG, "buildTokenJson error", e);
            return "";
        }
    }

    /**
     * A null message becomes an empty string before being captured for the GL-thread runnable.
     */
    private static void notifyLoginFail(int code, String msg) {
        dbg("notifyLoginFail code=" + code + " msg=" + msg);
        final String m = msg == null ? "" : msg;
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeTapLoginFail(code, m);
            }
        });
    }

    private static void notifyComplianceResult(int code, String msg) {
        dbg("notifyComplianceResult code=" + code + " msg=" + msg);
        final String m = msg == null ? "" : msg;
        PluginWrapper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeTapComplianceResult(code, m);
            }
        });
    }

    /**
     * On the main thread the runnable runs synchronously, so init and login called from there
     * finish their checks before returning. From other threads the work is queued on the main
     * looper.
     */
    private static void postOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
            sMainHandler.post(r);
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Writes to logcat first, then appends a timestamped line to tapsdk_debug.log in the app's
     * external files directory. It returns quietly when there is no activity or directory, and
     * swallows any I/O error so logging never breaks a flow.
     */
    private static void dbg(String msg) {
        Log.i(TAG, msg);
        try {
            Activity activity = AppActivity.getInstance();
            if (activity == null) {
                return;
            }
            File dir = activity.getExternalFilesDir(null);
            if (dir == null) {
                return;
            }
            File f = new File(dir, "tapsdk_debug.log");
            FileWriter fw = new FileWriter(f, sLogFileInited);
            sLogFileInited = true;
            // The timestamp shows month-day and time down to milliseconds, formatted with
            // Locale.US so digits and separators do not vary with the device locale.
            String ts = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            fw.write(ts + " " + msg + "\n");
            fw.close();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Implemented in the native library. In this class the three native methods are called only
     * from runnables passed to PluginWrapper.runOnGLThread.
     */
    private static native void nativeTapLoginSuccess(String openId, String unionId, String name, String tokenJson);

    private static native void nativeTapLoginFail(int code, String msg);

    private static native void nativeTapComplianceResult(int code, String msg);
}
