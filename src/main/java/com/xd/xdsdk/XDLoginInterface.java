/*
 * Declares a login and recharge entry point: callers initialise it with a JSON object, open the
 * login, user-center or recharge screens, and register one listener per event kind. Each nested
 * listener receives that event's JSON payload, except logout, which receives nothing.
 */
package com.xd.xdsdk;

import org.json.JSONObject;

public interface XDLoginInterface
{
    /**
     * The two overloads differ only in whether a result listener is supplied for the login
     * outcome.
     */
    public void openLogin();
    public void openLogin(OnResultListener callback);
    public void openUserCenter();
    public void openRecharge();

    void setOnRegisteredListener(OnRegisteredListener onRegisteredListener);
    void setOnLoggedinListener(OnLoggedinListener onLoggedinListener);
    void setOnStartGameListener(OnStartGameListener onStartGameListener);
    void setOnPurchaseListener(OnPurchaseListener onPurchaseListener);
    void setOnLogoutListener(OnLogoutListener onLogoutListener);

    interface OnRegisteredListener {
        void OnRegistered(JSONObject jsonObject);
    }
    interface OnLoggedinListener {
        void OnLoggedin(JSONObject jsonObject);
    }
    interface OnStartGameListener {
        void OnStartGame(JSONObject jsonObject);
    }
    interface OnPurchaseListener {
        void OnPurchase(JSONObject jsonObject);
    }
    interface OnLogoutListener {
        void OnLogout();
    }

    public void gotoRecharge();
    public void initSDK(final JSONObject jsonObject);



}
