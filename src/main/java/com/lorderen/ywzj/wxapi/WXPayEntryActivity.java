/*
 * Receives WeChat callbacks for this app and forwards a payment result to native code before
 * returning to the game. onCreate and onNewIntent both hand the delivering Intent to the shared
 * IWXAPI, which calls back onReq or onResp on this activity. onResp reports success or
 * cancellation through the native methods, then starts AppActivity after a 100 ms delay. Until
 * then the activity shows only one unlabeled button, which finishes it.
 */
package com.lorderen.ywzj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lua.AppActivity;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    //你的APPID
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    private static final String TAG = "WXPayEntryActivity";

    // IWXAPI 是第三方app和微信通信的openApi接口
    public static IWXAPI iwxApi;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        iwxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        // WeChat starts this activity with its result packed in the launch Intent, so it has to be
        // handled here. iwxApi is replaced every time an instance is created.
        iwxApi.handleIntent(getIntent(), this);
        //基础布局
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0, 0, 0, 0);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        //点击关闭页面的Button
        Button button = new Button(this);
        LinearLayout.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        //设置layout参数为上面设置的参数
        button.setLayoutParams(lp);
        //把button加在layout上
        layout.addView(button);
        //把layout作为主布局
        setContentView(layout);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance is reused, the result arrives here instead of in onCreate.
        // setIntent keeps getIntent returning the latest Intent.
        setIntent(intent);
        iwxApi.handleIntent(intent, this);
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq: success");
    }

    //app发送消息给微信，处理返回消息的回调
    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(TAG, "onResp: " + baseResp.errStr);
        Log.d(TAG, "onResp: 错误码" + baseResp.errCode);
        // Only these three codes notify native code. Any other code sends nothing, but still falls
        // through to the return to the game below.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Log.d(TAG, "用户支付成功");
                Log.d(TAG, "orderId = " + baseResp.transaction);
                // 通知cocos2dx支付成功
                nativeWechatPaySuccess("1111");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Log.d(TAG, "用户取消授支付");

                nativeWechatPayCancel();
                break;
            // A denied authorization is reported to native code the same way as a user cancel.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Log.d(TAG, "用户拒绝授权");
                nativeWechatPayCancel();
                break;
        }

        // 跳转回游戏主界面
        TimerTask timerTask = new TimerTask() {
            // This runs on the Timer's own background thread, not the UI thread. A new Timer is
            // created for every response.
            public void run() {
                Intent intent = new Intent(WXPayEntryActivity.this, AppActivity.class);
                startActivity(intent);
            }
        };
        new Timer().schedule(timerTask, 100);
    }

    private static native void nativeWechatPaySuccess(String orderId);

    private static native void nativeWechatPayCancel();
}
