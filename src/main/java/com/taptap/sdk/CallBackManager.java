package com.taptap.sdk;

import android.app.Activity;
import android.content.Intent;

import com.taptap.sdk.error.TapTapException;
import com.taptap.sdk.net.ApiClient;

/**
 * Turns the TapTap app's answer to a sign-in request into a {@link LoginResponse} for the callback
 * registered on this manager. The app answers with extras: the token ("kid", "access_token",
 * "token_type", "mac_key", "mac_algorithm"), "state" and "permissions"; or "error" (and "error_code");
 * no answer is a cancel.
 */
public class CallBackManager {
    TapTapLoginCallback<LoginResponse> loginCallback;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        LoginManager.getInstance().finishLogining();

        final LoginResponse response = new LoginResponse();
        if (data != null && data.getStringExtra("error") != null) {
            response.errorMessage = data.getStringExtra("error");
        } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("access_token") == null) {
            response.cancel = true;
        } else {
            AccessToken token = new AccessToken();
            token.kid = data.getStringExtra("kid");
            token.access_token = data.getStringExtra("access_token");
            token.token_type = data.getStringExtra("token_type");
            token.mac_key = data.getStringExtra("mac_key");
            token.mac_algorithm = data.getStringExtra("mac_algorithm");
            response.token = token;
            response.permissions = data.getStringArrayExtra("permissions");
            response.state = data.getStringExtra("state");
        }

        final TapTapLoginCallback<LoginResponse> callback = loginCallback;
        if (response.cancel) {
            if (callback != null) {
                callback.onCancel();
            }
        } else if (response.errorMessage != null) {
            if (callback != null) {
                callback.onError(new TapTapException(response.errorMessage, data.getIntExtra("error_code", -1)));
            }
        } else {
            AccessToken.setCurrentAccessToken(response.token);
            Profile.profile = null;
            Profile.fetchProfileForCurrentAccessToken(new ApiClient.ResponseCallback<Profile>() {
                @Override
                public void onSuccess(Profile profile) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(Throwable ex) {
                    Logger.log("Fetch profile failed: " + ex);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }
            });
        }
        return true;
    }

    public static class Factory {
        public static CallBackManager create() {
            return new CallBackManager();
        }
    }
}
