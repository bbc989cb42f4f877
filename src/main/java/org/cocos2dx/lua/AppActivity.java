/*
 * Game activity that exposes itself through a static instance and offers URL opening, setup of the
 * payment and TapTap SDKs, the OaidProvider value and a background payment call. getInstance
 * returns null until onCreate has run, and GetOaid returns an empty string until
 * registerThirdPartySdks has run.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.deviceid.OaidProvider;
import com.lorderen.ywzj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

public class AppActivity extends Activity {

    private static final String TAG = "AppActivity";

    private static AppActivity instance;

    /**
     * volatile, so a read on another thread sees the value that registerThirdPartySdks wrote.
     */
    private volatile String oaid = "";

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Both objects are created for their constructors' effect; no reference to them is kept
        // here.
        new JniGameLogic(this);
        new JniRecorder(this);
    }

    public void openUrl(String url) {
        // ACTION_VIEW lets the system choose the handler; startActivity throws when no handler
        // exists.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public String GetOaid() {
        return oaid;
    }

    public void registerThirdPartySdks() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, WXPayEntryActivity.APP_ID, true);
        api.registerApp(WXPayEntryActivity.APP_ID);
        TapSdkManager.init();
        oaid = OaidProvider.getOaid(this);
    }

    // payV2 blocks until Alipay answers, so it never runs on the main thread.
    public void payWithAlipay(final String orderInfo) {
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> result = new PayTask(AppActivity.this).payV2(orderInfo, true);
                Log.i(TAG, "alipay result on " + Thread.currentThread().getName() + ": " + result);
            }
        }, "alipay").start();
    }
}
