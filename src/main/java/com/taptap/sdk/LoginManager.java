package com.taptap.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.UUID;

/**
 * Sign-in through the TapTap app: the app is asked by an activity request and answers by activity result,
 * which the caller hands to its {@link CallBackManager}.
 */
public class LoginManager {
    /** The request the TapTap app answers. */
    public static final String ACTION_LOGIN = "com.taptap.sdk.action.LOGIN";
    public static final String TAPTAP_PACKAGE = "com.taptap";
    static final int REQUEST_CODE = 0x7a7a;

    private static final LoginManager INSTANCE = new LoginManager();

    private volatile boolean logining;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallBackManager callBackManager, TapTapLoginCallback<LoginResponse> callback) {
        callBackManager.loginCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, String... permissions) {
        try {
            logining = true;
            activity.startActivityForResult(buildIntent(permissions), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            logining = false;
            Logger.log("TapTap app not found: " + e.getMessage());
        }
    }

    public void logInWithReadPermissions(Fragment fragment, String... permissions) {
        try {
            logining = true;
            fragment.startActivityForResult(buildIntent(permissions), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            logining = false;
            Logger.log("TapTap app not found: " + e.getMessage());
        }
    }

    public void logout() {
        AccessToken.setCurrentAccessToken(null);
        Profile.profile = null;
        Profile.save(null);
    }

    public boolean isLogining() {
        return logining;
    }

    void finishLogining() {
        logining = false;
    }

    private Intent buildIntent(String... permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(TAPTAP_PACKAGE);
        intent.putExtra("client_id", TapTapSdk.getClientId());
        intent.putExtra("permissions", permissions);
        intent.putExtra("state", UUID.randomUUID().toString());
        return intent;
    }
}
