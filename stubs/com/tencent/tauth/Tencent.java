// Stand-in for the QQ Open SDK's Tencent (com.tencent.tauth, not served): login and share start the
// QQ app (package com.tencent.mobileqq) for a result; what QQ answers comes back as an activity result
// (a test delivers it), which onActivityResultData hands to the listener the call registered (else the
// one it is given): RESULT_OK with the extra "key_response" (a JSON object, e.g. openid and access_token)
// completes, RESULT_OK with the extra "key_error_code" (not 0, with "key_error_msg", "key_error_detail")
// is an error, anything else a cancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_QQ_SHARE = 10103;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static IUiListener pendingListener;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Intent intent = qqIntent("com.tencent.open.agent.AgentActivity");
        intent.putExtra("key_action", "action_login");
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", scope);
        intent.putExtra("qrcode", qrcode);
        pendingListener = listener;
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = qqIntent("com.tencent.open.agent.AgentActivity");
        intent.putExtra("key_action", "action_share");
        intent.putExtra("client_id", appId);
        intent.putExtras(params);
        pendingListener = listener;
        activity.startActivityForResult(intent, REQUEST_QQ_SHARE);
    }

    /** Hands a QQ login/share result to the listener the call registered, else the given one. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE) {
            return false;
        }
        IUiListener target = pendingListener != null ? pendingListener : listener;
        pendingListener = null;
        if (target == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            target.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            target.onError(new UiError(data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        try {
            target.onComplete(response == null ? new JSONObject() : new JSONObject(response));
        } catch (JSONException e) {
            target.onError(new UiError("json error", e.getMessage()));
        }
        return true;
    }

    private static Intent qqIntent(String activityClass) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(QQ_PACKAGE, activityClass));
        return intent;
    }
}
