/*
 * Extends the Unity player activity with public methods that share plain text to QQ, Weibo and
 * WeChat; each returns false when the target app is not installed and true once a share request
 * has been handed off. Each method creates its SDK client on its first call and keeps it in a
 * field, so later calls reuse it. QQ results arrive later at a listener that only logs them.
 * Resume, stop and activity-result events are forwarded to XDSDK.
 */
package gallelix.cps.cnsharesdk;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.unity3d.player.UnityPlayerActivity;
import com.xd.xdsdk.XDSDK;

public class CpsCNMainActivity extends UnityPlayerActivity {

    /**
     * Static, so all instances of this activity share one QQ client; whichever of the two QQ
     * methods runs first creates it.
     */
    public static Tencent mTencent;
    private WbShareHandler mWbShareHandler;
    private IWXAPI wxApi;
    /**
     * Starts at 1 and is read only by qqShareListener.onCancel, which logs unless the value is 5.
     */
    private int shareType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("CpsCNMainActivity onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // XDSDK gets resume and stop events after the Unity player has handled them.
        XDSDK.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        XDSDK.onStop(this);
    }

    /**
     * A true result means only that the share was queued on the UI thread, not that it succeeded;
     * the outcome reaches qqShareListener later.
     */
    public boolean ShareTextToQQ(String fromApp, String title, String desc) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
        if (!mTencent.isQQInstalled(getApplicationContext())) {
            System.out.println("QQ not installed");
            return false;
        }
        System.out.println("Start ShareTextToQQ");

        Bundle params = new Bundle();
        params.putInt("req_type", 1);  //고정값
        params.putString("title", title);
        params.putString("summary", desc);
        params.putString("targetUrl", "https://l.tapdb.net/AGbAjUiM");
        params.putString("appName", fromApp);
        params.putInt("cflag", 2);
        // The Bundle is final so the posted Runnable can capture it.
        doShareTxtToQQ(params);
        return true;
    }

    /**
     * Uses the QQ client only for the install check, then bypasses the SDK and sends a plain-text
     * ACTION_SEND intent straight to QQ.
     */
    public boolean ShareTextToQQByIntent(String pkgName, String title, String desc) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        }
        if (!mTencent.isQQInstalled(getApplicationContext())) {
            System.out.println("QQ not installed");
            return false;
        }
        System.out.println("Start ShareTextToQQByIntent");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, desc);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName("com.tencent.mobileqq",
                "com.tencent.mobileqq.activity.JumpActivity");
        // An explicit component skips the system chooser; if QQ has no such activity,
        // startActivity throws ActivityNotFoundException.
        intent.setComponent(componentName);
        startActivity(intent);
        return true;
    }

    public boolean ShareTextToWB(String title, String desc) {
        System.out.println("Start ShareTextToWeibo");
        // Runs on every call and before the install check, so the Weibo SDK is set up even when
        // the method then returns false.
        WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://l.tapdb.net/AGbAjUiM", ""));
        if (!WbSdk.isWbInstall(getApplicationContext())) {
            System.out.println("WB not installed");
            return false;
        }
        //创建微博分享接口实例
        if (mWbShareHandler == null) {
            // Created and registered only once; later calls reuse the same handler.
            mWbShareHandler = new WbShareHandler(CpsCNMainActivity.this);
            mWbShareHandler.registerApp();
        }
        //创建微博分享消息对象
        WeiboMultiMessage msg = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.title = title;
        textObject.text = desc;
        msg.textObject = textObject;
        mWbShareHandler.shareMessage(msg, true);
        return true;
    }

    public boolean ShareTextToWX(String title, String desc) {
        System.out.println("Start ShareTextToWechat");
        if (wxApi == null) {
            // The WeChat API is created and registered once; later calls reuse it, and the install
            // check runs on every call.
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        if(!wxApi.isWXAppInstalled()) {
            System.out.println("WX not installed");
            return false;
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = desc;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = desc;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appending the current time in milliseconds gives each request its own tag, so two calls
        // made in different milliseconds get different transaction values.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        // Sends the text to a WeChat chat session.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
        return true;
    }

    /**
     * Passed to every SDK-based QQ share; each of its callbacks only writes to the log.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            // With shareType at 1 the check passes, so the cancel is logged.
            if (shareType != 5) {
                Log.v("onCancel", "qqShareListener onCancel");
            }
        }

        @Override
        public void onComplete(Object response) {
            Log.v("onComplete", "qqShareListener onComplete: " + response.toString());
        }

        @Override
        public void onError(UiError e) {
            Log.v("qqShareListener onError", "qqShareListener onError: " + e.errorMessage);
        }
    };

    /**
     * Shows a dialog with only a title and a message, so it has no buttons.
     */
    private void showAllertDialog(String title, String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(text);
        alert.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to XDSDK after the Unity player has handled it.
        XDSDK.onActivityResultData(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Posts shareToQQ to the main thread, so the share runs there no matter which thread calls
     * ShareTextToQQ.
     */
    private void doShareTxtToQQ(final Bundle params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(CpsCNMainActivity.this, params, qqShareListener);
            }
        });
    }

    /**
     * Weibo share callback whose three methods only write to the log.
     */
    private class weiboshareListener implements WbShareCallback {
        @Override
        public void onWbShareSuccess() {
            Log.v("onSccess", "weiboshareListener onCancel");
        }

        @Override
        public void onWbShareCancel() {
            Log.v("onCancel", "weiboshareListener onCancel");
        }

        @Override
        public void onWbShareFail() {
            Log.v("onFail", "weiboshareListener onCancel");
        }
    }
}
