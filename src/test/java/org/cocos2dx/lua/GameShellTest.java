/*
 * Tests the Java layer that AppActivity, JniGameLogic and WXPayEntryActivity expose to the engine:
 * the handlers set at start, URL opening, the OAID, exit, reporting, payments, the update dialog,
 * the QQ group link, WeChat pay results and the push service. Setup resets engine state, nulls the
 * static handlers and builds a fresh AppActivity. Helpers idle the main looper, take the next
 * activity the AppActivity started, and poll ShadowLog for a tagged message written from any
 * thread.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.lorderen.ywzj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        EngineShadows.freshStart();
        // These statics outlive a test in the same JVM; nulling them lets the first test show that
        // a fresh activity sets them again.
        JniGameLogic.gameLogicHandler = null;
        JniRecorder.recorderHandler = null;
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Polls for up to about 20 s (400 rounds of 50 ms), idling each time, because some messages
     * are logged from other threads; returns the first match.
     */
    private static String log(String tag, String prefix) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void startGivesHandlersAndOpensUrl() {
        assertSame(activity, AppActivity.getInstance());
        assertNotNull(JniGameLogic.gameLogicHandler);
        assertNotNull(JniRecorder.recorderHandler);
        JniGameLogic.openUrl("https://example.com/news");
        assertView("https://example.com/news", nextStarted());
    }

    @Test
    public void oaidIsReadWhenSdksRegister() {
        Settings.Secure.putString(activity.getContentResolver(), "oaid", "oaid-42");
        // Empty before registration: the value is read only by work posted when the SDKs register,
        // hence the idle.
        assertEquals("", JniGameLogic.GetOaid());
        JniGameLogic.registerThirdPartySdk();
        idle();
        assertEquals("oaid-42", JniGameLogic.GetOaid());
    }

    @Test
    public void exitGameIsDispatchedToTheHandler() {
        JniGameLogic.exitGame();
        // exitGame only posts a message; it is removed so that the handler does not act on it
        // after the test.
        assertTrue(JniGameLogic.gameLogicHandler.hasMessages(JniGameLogic.MSG_ON_EXIT_GAME));
        JniGameLogic.gameLogicHandler.removeMessages(JniGameLogic.MSG_ON_EXIT_GAME);
    }

    @Test
    public void registerIsReported() throws Exception {
        JniGameLogic.douyin_register("tt");
        assertNotNull(log("GameReportHelper", "register method=tt success=true"));
    }

    @Test
    public void wechatPayIsReportedAndAsksForWechat() throws Exception {
        // Robolectric has no WeChat installed, so the purchase is still reported and then the
        // exact toast text is shown.
        JniGameLogic.onPayWechat("wxapp", "p1", "prepay1", "nonce", "1700000000", "sign");
        idle();
        assertNotNull(log("GameReportHelper", "purchase type=gift name=flower id=p1 num=1 channel=wechat"));
        assertEquals("请先安装微信再进行充值！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayPaysOnAWorkerThread() throws Exception {
        JniGameLogic.onPayAlipay("app_id=1&biz_content=x");
        // The Alipay result is logged from a worker thread, so the log is polled rather than read
        // once.
        assertNotNull(log("AppActivity", "alipay result on alipay: {"));
    }

    @Test
    public void updateDialogOpensUrlAndStays() {
        JniGameLogic.onUpdateAppDialog("https://example.com/app.apk");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertView("https://example.com/app.apk", nextStarted());
        // The dialog is still showing after its positive button opened the URL.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void qqGroupOpensQqOrShowsNumber() {
        // Makes startActivity throw when no activity resolves the intent, as on a device; the
        // shell must catch it, start nothing and show a toast with the group number.
        shadowOf(activity.getApplication()).checkActivities(true);
        JniGameLogic.showQQGrop("123456", "k1");
        idle();
        assertNull(nextStarted());
        assertEquals("未能打开qq软件，请直接在qq中加群123456", ShadowToast.getTextOfLatestToast());

        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new android.content.pm.ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "Qq";
        // The group key k1 ends the URL-encoded inner URL of this link.
        String uri = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3Dk1";
        // Registering an activity for the link makes it resolve, so the second attempt starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse(uri)), qq);
        JniGameLogic.showQQGrop("123456", "k1");
        idle();
        assertEquals(uri, nextStarted().getDataString());
    }

    @Test
    public void wechatResultGoesToGameThenBackToIt() throws Exception {
        // ERR_OK gives success for order "1111"; both cancel and auth denied give the cancel call.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED};
        String[] calls = {"nativeWechatPaySuccess 1111", "nativeWechatPayCancel", "nativeWechatPayCancel"};
        for (int i = 0; i < codes.length; i++) {
            EngineShadows.calls.clear();
            WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            pay.onResp(resp);
            assertEquals(calls[i], EngineShadows.await("nativeWechatPay"));
            Intent back = null;
            // Polls up to 250 times, 20 ms apart (about 5 s), because the return to AppActivity
            // may come after the engine call.
            for (int t = 0; t < 250 && back == null; t++) {
                Thread.sleep(20);
                back = shadowOf(pay).getNextStartedActivity();
            }
            assertEquals(new ComponentName(pay, AppActivity.class), back.getComponent());
        }
    }

    @Test
    public void pushServiceIsDeclaredAndStarts() throws Exception {
        ComponentName name = new ComponentName(activity, GeTuiService.class);
        // getServiceInfo throws if the manifest does not declare the service.
        assertNotNull(activity.getPackageManager().getServiceInfo(name, 0));
        assertNotNull(Robolectric.buildService(GeTuiService.class).create().get());
    }
}
