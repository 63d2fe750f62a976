/*
 * Wraps TapTap login in a single enum instance holding a callback manager and one login callback.
 * init initializes the SDK with the application context and creates the callback manager, so
 * getCallbackManager returns null until init runs. The token and profile getters read the SDK's
 * current static values. On success the callback passes the token's fields to XDLoginService,
 * unless a non-guest user is already logged in. Cancel and error clear XDPlatform.isIn3rdActivity
 * and dismiss the progress bar.
 */
package com.xd.sdklib.helper.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.CallBackManager;
import com.taptap.sdk.LoginManager;
import com.taptap.sdk.LoginResponse;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapTapLoginCallback;
import com.taptap.sdk.TapTapSdk;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

public enum TapTapAPIHelper {

    /**
     * The enum constant is built when the class loads, so callback exists before init, while
     * callbackManager does not.
     */
    INSTANCE;

    private CallBackManager callbackManager;
    private TapTapLoginCallback<LoginResponse> callback = new TapTapCallback();


    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    public CallBackManager getCallbackManager() {
      return callbackManager;
    }

    public AccessToken getAccessToken(){
        return AccessToken.getCurrentAccessToken();
    }

    public Profile getProfile(){
        return Profile.getCurrentProfile();
    }

    public TapTapLoginCallback<LoginResponse> getCallback(){
        return callback;
    }

    public static void init(Context context, String appId) {
        // Passes the application context, not the caller's context, to the SDK.
        TapTapSdk.sdkInitialize(context.getApplicationContext(), appId);
        INSTANCE.callbackManager = CallBackManager.Factory.create();
    }
    public static void forum(Activity activity,String appId){
        TapTapSdk.openTapTapForum(activity,appId);
    }



    private class TapTapCallback implements TapTapLoginCallback<LoginResponse>{

        @Override
        public void onSuccess(LoginResponse loginResponse) {
            // A logged-in non-guest user makes the response be ignored, and the third-party flag
            // stays set.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "TapTap");
                // Sends the five token fields in this order, then the source tag "app".
                new XDLoginService().getTapTapUser(XDPlatform.getLis(), XDPlatform.getAppid(),
                        loginResponse.token.mac_key,
                        loginResponse.token.kid,
                        loginResponse.token.token_type,
                        loginResponse.token.access_token,
                        loginResponse.token.mac_algorithm,
                        "app");
            }
        }

        @Override
        public void onCancel() {
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }

        @Override
        public void onError(Throwable throwable) {
            // The throwable is neither logged nor rethrown, so the cleanup matches onCancel.
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    }

}
