/*
 * Wraps QQ login through one lazily created holder that keeps the Tencent instance and a shared
 * login listener. Call init first; until then getQqApi returns null. The listener's base class
 * drops null or empty replies before doComplete runs. On success, if nobody is logged in or the
 * user is a guest, the access token and openid go to XDLoginService to fetch the user. Errors and
 * cancels clear XDPlatform.isIn3rdActivity and dismiss the progress bar; errors also show a toast.
 */
package com.xd.sdklib.helper.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAPIHelper {

    private static QQAPIHelper instance;
    private Tencent qqApi;
    /**
     * Success reaches doComplete only through BaseUiListener.onComplete, so values is never null
     * or empty here.
     */
    private IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            // A logged-in non-guest user makes the reply be ignored, and the third-party flag is
            // not reset in that case.
            if (!XDPlatform.isLoggedIn() || XDUser.getUser().isGuester()) {
                XDPlatform.isIn3rdActivity = false;
                Log.e("登录成功", "QQ");
                try {
                    // If either key is missing, get throws JSONException, which is caught and
                    // printed, so no user request is sent.
                    String access_token = (String) values.get("access_token");
                    String openId = (String) values.get("openid");
                    new XDLoginService().getQQUser(XDPlatform.getLis(),XDPlatform.getAppid(),access_token,openId,"app");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onError(UiError e) {
            // The base onError only logs the error detail; this override adds the state reset and
            // the toast.
            super.onError(e);
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
            Toast.makeText(XDPlatform._context,"授权失败",Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel() {
            super.onCancel();
            XDPlatform.isIn3rdActivity = false;
            XDPlatform.dismissProgressBar();
        }
    };

    private static QQAPIHelper getInstance(){
        // Not synchronized, so the first call from two threads at once could build two holders.
        if(instance == null){
            instance = new QQAPIHelper();
        }

        return instance;
    }

    public static Tencent getQqApi(){
        return getInstance().qqApi;
    }

    public static void init(Context context, String appId){
        // Each call replaces the Tencent instance that getQqApi returns.
        getInstance().qqApi =  Tencent.createInstance(appId, context);
    }

    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            if(o == null){
                Log.d("返回为空", "登录失败");
                return;
            }
            // The cast assumes the SDK returns a JSONObject; any other type throws
            // ClassCastException.
            JSONObject jsonObject = (JSONObject) o;
            if(jsonObject.length() == 0){
                Log.d("返回为空", "登录失败");
                return;
            }
            Log.d("登录成功",o.toString());
            doComplete(jsonObject);
        }

        /**
         * Empty hook for subclasses; loginListener overrides it.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError uiError) {
            Log.d("error", "onError: " + uiError.errorDetail);

        }

        @Override
        public void onCancel() {
            Log.d("取消","onCancel: ");

        }
    }

    public static IUiListener getLoginListener() {
        return getInstance().loginListener;
    }

    public static boolean isQQClientAvailable(Context context){
        return true;
    }
}
