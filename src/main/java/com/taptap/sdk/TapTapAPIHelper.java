package com.taptap.sdk;

import android.content.Context;

/**
 * TapTap public API helper proxy.
 */
public enum  TapTapAPIHelper {
    INSTANCE;

    private CallBackManager callbackManager;

    public LoginManager getLoginManager() {
        return LoginManager.getInstance();
    }

    public CallBackManager getCallbackManager() {
        return callbackManager;
    }


    public AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    public Profile getProfile() {
        return Profile.getCurrentProfile();
    }


    /**
     * A helper method for initializing the TapTap SDK for your application.
     *
     * @param context Application context.
     * @param clientId The taptap client app id.
     */
    public void init(Context context, String clientId) {
        TapTapSdk.sdkInitialize(context.getApplicationContext(), clientId);

        TapTapAPIHelper.INSTANCE.callbackManager = CallBackManager.Factory.create();
    }
}
