/*
 * Turns requests into Android UI work. Each static entry point packs its arguments into a Bundle
 * and posts a Message to the static gameLogicHandler, whose handleMessage calls the matching
 * instance method. The handler runs on the Looper of the thread that built JniGameLogic, so
 * dialogs, payments and exit happen there rather than on the caller's thread. The constructor must
 * run before any static poster; otherwise gameLogicHandler is null and posting throws
 * NullPointerException. openUrl, GetOaid and douyin_register bypass the handler and run on the
 * caller's thread.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.bytedance.applog.game.GameReportHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class JniGameLogic {

    /**
     * These codes only need to be distinct within GameLogicHandler. JniRecorder uses 1005 and 1006
     * on its own handler.
     */
    public final static int MSG_ON_UPDATEDIALOG             = 1005;
    public final static int MSG_ON_SHOWQQGROP               = 1006;
    public final static int MSG_ON_PAYWECHAT                = 1007;
    public final static int MSG_ON_REGISTER_THIRDPARTY_SDK  = 1008;
    public final static int MSG_ON_EXIT_GAME                = 1009;
    public final static int MSG_ON_PAYALIPAY                = 1010;

    /**
     * Shared by all static posters. Each new JniGameLogic replaces it, so messages always reach
     * the most recently created instance.
     */
    static GameLogicHandler gameLogicHandler;
    private Activity context;

    public JniGameLogic(Activity context) {
        this.context = context;
        // The no-argument Handler binds to the current thread's Looper. This constructor must
        // therefore be called on a thread that has one.
        gameLogicHandler = new GameLogicHandler();
    }

    public static void openUrl(String url) {
        AppActivity.getInstance().openUrl(url);
    }

    public static String GetOaid() {
        return AppActivity.getInstance().GetOaid();
    }

    public void doExitGame() {
        // Ends the process directly, without finishing activities or running their lifecycle
        // callbacks.
        System.exit(0);
    }

    public static void exitGame() {
        Message message = new Message();
        message.what = MSG_ON_EXIT_GAME;
        Bundle bundle = new Bundle();
        message.setData(bundle);
        gameLogicHandler.sendMessage(message);
    }

    public void doRegisterThirdPartySdk() {
        AppActivity.getInstance().registerThirdPartySdks();
    }

    /**
     * Reported immediately on the caller's thread, with the channel passed through unchanged.
     */
    public static void douyin_register(String channel) {
        // 上报用户注册成功
        GameReportHelper.onEventRegister(channel,true);
    }

    public static void registerThirdPartySdk() {
        Message message = new Message();
        message.what = MSG_ON_REGISTER_THIRDPARTY_SDK;
        Bundle bundle = new Bundle();
        message.setData(bundle);
        gameLogicHandler.sendMessage(message);
    }

    public static void onPayAlipay(String orderInfo) {
        Message message = new Message();
        message.what = MSG_ON_PAYALIPAY;
        Bundle bundle = new Bundle();
        bundle.putString("orderInfo", orderInfo);
        message.setData(bundle);
        gameLogicHandler.sendMessage(message);
    }

    /**
     * Only posts the URL. The dialog itself is built later on the handler's thread.
     */
    public static void onUpdateAppDialog(String UpdateUrl) {
        Message message = new Message();
        message.what = MSG_ON_UPDATEDIALOG;
        Bundle bundle = new Bundle();
        bundle.putString("url", UpdateUrl);
        message.setData(bundle);
        gameLogicHandler.sendMessage(message);
    }

    public void openUpdateDialog(final String Url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage("发现新版本，请前往更新！")
                .setCancelable(false)
                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                    // This builder listener is replaced below, once the dialog has been shown.
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(Url));
                        JniGameLogic.this.context.startActivity(intent);
                    }
                });
        final AlertDialog alert = builder.create();
        // getButton returns null until show() has run, so the listener override that follows must
        // come after this call.
        alert.show();
        // 点击按钮后不关闭对话框，只打开更新地址
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Url));
            JniGameLogic.this.context.startActivity(intent);
        });
    }

    public static void showQQGrop(String QQNo, String QQKey) {
        Message message = new Message();
        message.what = MSG_ON_SHOWQQGROP;
        Bundle bundle = new Bundle();
        bundle.putString("QQNo", QQNo);
        bundle.putString("QQKey", QQKey);
        message.setData(bundle);
        gameLogicHandler.sendMessage(message);
    }

    public void showQQGropDialog(final String QQNo, final String QQKey) {
        Intent intent = new Intent();
        // QQKey is appended as the final query value with no further encoding.
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + QQKey));

        try {
            this.context.startActivity(intent);
        } catch (Exception e) {
            // This path runs when startActivity throws because no app handles the scheme, for
            // example when QQ is not installed. It shows the group number instead.
            Toast.makeText(this.context.getApplicationContext(),
                    "未能打开qq软件，请直接在qq中加群" + QQNo, Toast.LENGTH_SHORT).show();
        }
    }

    public static void onPayWechat(String appId, String partnerId, String prepayId, String nonceStr, String timestamp, String sign) {
        Message message = new Message();
        message.what = MSG_ON_PAYWECHAT;
        Bundle bundle = new Bundle();
        bundle.putString("appId", appId);
        bundle.putString("partnerId", partnerId);
        bundle.putString("prepayId", prepayId);
        bundle.putString("nonceStr", nonceStr);
        // Stored under the key timeStamp, which is the key GameLogicHandler reads back, even
        // though the parameter is named timestamp.
        bundle.putString("timeStamp", timestamp);
        bundle.putString("paySign", sign);
        message.setData(bundle);
        gameLogicHandler.sendMessage(message);

        // 传入参数：商品类型、名称、id、数量、支付方式、货币种类、是否支付成功、支付金额。
        GameReportHelper.onEventPurchase("gift", "flower", partnerId, 1, "wechat", "¥", true, 1);
    }

    public void payWechat(String appId, String partnerId, String prepayId, String nonceStr, String timestamp, String sign){
        PayReq req = new PayReq();
        //微信开放平台审核通过的应用APPID
        req.appId = appId;
        //商家id
        req.partnerId = partnerId;
        //预支付订单
        req.prepayId = prepayId;
        //随机串，防重发
        req.nonceStr = nonceStr;
        //时间戳，防重发
        req.timeStamp = timestamp;
        // A fixed package value used by WeChat app payment requests.
        req.packageValue = "Sign=WXPay";
        //签名
        req.sign = sign;
        req.extData = "";
        // A fresh IWXAPI is created for each payment using the caller's appId. The result comes
        // back later through WXPayEntryActivity.onResp, not here.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this.context, appId);
        if (iwxapi.isWXAppInstalled()) {
            iwxapi.sendReq(req);
        } else {
            // If WeChat is not installed, no request is sent and nothing is reported to native
            // code; only this toast is shown.
            Toast.makeText(this.context.getApplicationContext(), "请先安装微信再进行充值！", Toast.LENGTH_SHORT).show();
        }
    }

    public void payAlipay(final String orderInfo) {
        // runOnUiThread runs the payment at once if the caller is already on the UI thread, and
        // otherwise posts it there.
        AppActivity.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                AppActivity.getInstance().payWithAlipay(orderInfo);
            }
        });
    }

    /**
     * A non-static inner class, so every message is handled by the JniGameLogic instance that
     * created this handler.
     */
    @SuppressLint("HandlerLeak")
    public class GameLogicHandler extends Handler {
        /**
         * Codes not listed fall through the switch and are ignored.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON_EXIT_GAME:
                    JniGameLogic.this.doExitGame();
                    break;
                case MSG_ON_PAYALIPAY:
                    String orderInfo = msg.getData().getString("orderInfo");
                    payAlipay(orderInfo);
                    break;
                case MSG_ON_PAYWECHAT:
                    Bundle bundle = msg.getData();
                    String appId = bundle.getString("appId");
                    String partnerId = bundle.getString("partnerId");
                    String prepayId = bundle.getString("prepayId");
                    String nonceStr = bundle.getString("nonceStr");
                    String bundleTimeStamp = bundle.getString("timeStamp");
                    String sign = bundle.getString("paySign");
                    JniGameLogic.this.payWechat(appId, partnerId, prepayId, nonceStr, bundleTimeStamp, sign);
                    break;
                case MSG_ON_REGISTER_THIRDPARTY_SDK:
                    JniGameLogic.this.doRegisterThirdPartySdk();
                    break;
                case MSG_ON_SHOWQQGROP:
                    Bundle QQBundle = msg.getData();
                    String QQNo = QQBundle.getString("QQNo");
                    String QQKey = QQBundle.getString("QQKey");
                    JniGameLogic.this.showQQGropDialog(QQNo, QQKey);
                    break;
                case MSG_ON_UPDATEDIALOG:
                    String url = msg.getData().getString("url");
                    // 打开界面跳转到新版本下载
                    JniGameLogic.this.openUpdateDialog(url);
                    break;
            }
            super.handleMessage(msg);
        }

        public GameLogicHandler() {
        }

        /**
         * Binds to an explicit Looper instead of the current thread's Looper.
         */
        GameLogicHandler(Looper look) {
            super(look);
        }
    }
}
