/*
 * Sends the real-name form to the server as a form-encoded POST and turns the HTTP outcome into
 * Callback calls. fetch is the only entry point. RealNameDialog calls it and shows the first
 * onFailure argument as its message, so every failure path here passes a String.
 */
package com.xd.sdk.privacy;

import android.util.Log;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

class RealNameHelper {

    private static final String API_REAL_NAME = "https://api.sdk-vendor.example/v1/user/user_fcm_set";

    public static final String TAG = "RealNameHelper";

    static void fetch(String realname, String realid, String access_token, boolean is_tmp, final com.xd.sdk.Callback callback) {
        RequestParams params = new RequestParams();
        params.put("access_token", access_token);
        // The boolean is encoded as "1" or "0".
        params.put("is_tmp", is_tmp ? "1" : "0");
        params.put("realname", realname);
        params.put("realid", realid);
        // The handler overrides three outcomes: success with a JSON body, failure without one, and
        // failure with a JSON body; a null callback is allowed in each.
        XDHTTPService.post(API_REAL_NAME, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                Log.i(TAG, XDPlatform.buildMessage(""));
                if (callback != null) {
                    // The whole response JSON is passed on; RealNameDialog does not read its
                    // content.
                    callback.onSuccess(json);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                if (callback != null) {
                    // Without a response body, a fixed network-error message is sent.
                    callback.onFailure("网络连接失败，请稍后再试！");
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                Log.e(TAG, XDPlatform.buildMessage(""));
                // optString returns an empty string when error_description is absent, so the
                // callback always gets a String.
                String msg = json.optString("error_description");
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
    }
}
