/*
 * Shows a dialog that binds a mobile number to the signed-in user's account and reports the
 * outcome through an OnResultListener. BindMobile and openBindMobile both build the dialog on the
 * current activity's UI thread. openBindMobile also wraps the result so that it is forwarded to
 * XDPlatform's global listener. In onCreate, VerificationHelper drives the send-code button from
 * the country code and phone fields plus the user's token, and the submit button calls submit.
 * submit checks the inputs, posts the JSON body and closes the dialog only on a successful
 * response. Closing asks for confirmation first and then reports code 5.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.security.VerificationHelper;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号弹窗
 */
public class BindMobileDialog extends XDDialog {

    /**
     * Receives the bind result: Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS after a successful
     * request, or 5 with a message after a confirmed close; submit checks it for null before use.
     */
    private OnResultListener onResultListener;
    private final String TAG = "BindMobileDialog";


    public BindMobileDialog(Context context, OnResultListener onResultListener) {
        super(context);
        this.onResultListener = onResultListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "dialog_phone_number_verify"));
        // The back control is hidden, so the close button is the visible way out, and it asks for
        // confirmation first.
        findViewById("back").setVisibility(View.INVISIBLE);
        final EditText countryCode = (EditText) findViewById(Res.id("phone_verify_country_code"));
        final EditText phoneNumber = (EditText) findViewById(Res.id("phone_verify_phone_number"));
        final EditText code = (EditText) findViewById(Res.id("phone_verify_code"));

        // Focus starts on the phone number, because the country code may be left blank and submit
        // then falls back to the field's hint.
        phoneNumber.requestFocus();

        final Button actionBtn = (Button) findViewById(Res.id("phone_verify_action"));
        Button confirm = (Button) findViewById(Res.id("phone_verify_submit"));
        // 获取验证码
        VerificationHelper helper = new VerificationHelper(actionBtn, countryCode, phoneNumber);
        // Bind mode takes the current user's token, so XDUser.getUser() must be non-null when the
        // dialog is created, or onCreate throws.
        helper.setIsBindMobile(true, XDUser.getUser().getToken());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The EditTexts themselves are passed, so their text is read at click time rather
                // than when the dialog was built.
                submit(countryCode, phoneNumber, code);
            }
        });

        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first listener (labelled 退出) dismisses and reports 5; the second (去认证) is
                // empty and does nothing further, leaving this dialog in place for another
                // attempt.
                XDView.alert("取消认证将不能进入游戏，是否确认退出？", "提示", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        onResultListener.onResult(5, "取消绑定手机号");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                }, "退出", "去认证");

            }
        });

    }


    /**
     * @param context  上下文
     * @param extMsg   扩展参数，当前未使用
     * @param listener 绑定结果回调，在{@link OnResultListener#onResult(int code, String msg)}方法中处理
     */
    public static void BindMobile(final Context context, final JSONObject extMsg, final OnResultListener listener) {
        // The dialog is built with the given context but posted to the current activity's UI
        // thread, so this may be called from a background thread; extMsg is never read.
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BindMobileDialog dialog = new BindMobileDialog(context, listener);
                dialog.show();
            }
        });
    }

    public static void openBindMobile() {

        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BindMobileDialog dialog = null;
                try {
                    // Only XD_ACTION_RET_BINDMOBILE_SUCCESS is forwarded as success with an empty
                    // message; any other code, including the cancel code 5, becomes
                    // XD_ACTION_RET_BINDMOBILE_FAILED carrying the dialog's message.
                    dialog = new BindMobileDialog(ActivityManager.getInstance().currentActivity(), new com.xd.xdsdk.OnResultListener() {
                        @Override
                        public void onResult(int code, String msg) {

                            if (code == Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS) {
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS, "");
                            } else {
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_BINDMOBILE_FAILED, msg);
                            }
                        }
                    });

                    dialog.show();
                } catch (Exception e) {
                    // An exception while building or showing the dialog is only printed; no result
                    // reaches the global listener in that case.
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Validation runs in order: an empty phone number is reported first, then an empty code, each
     * refocusing its field. Only when both are present is the progress bar shown and the request
     * sent; no format check is done here.
     */
    private void submit(final EditText countryCode, EditText phoneNumber, EditText code) {
        if (phoneNumber.getText().length() <= 0) {
            XDView.alert("请输入手机号码");
            phoneNumber.requestFocus();
        } else if (code.getText().length() <= 0) {
            XDView.alert("请输入短信验证码");
            code.requestFocus();
        } else {
            XDPlatform.showProgressBar(getContext());

            //手机号，区号，验证码，access_token
            JSONObject json = new JSONObject();
            try {
                json.put("mobile", phoneNumber.getText().toString());
                String areaCodeText = countryCode.getText().toString();
                // A blank country code sends the field's hint text instead. For example, if the
                // user types nothing, the hint shown in the field becomes area_code.
                json.put("area_code", TextUtils.isEmpty(areaCodeText) ? countryCode.getHint().toString() : areaCodeText);
                json.put("code", code.getText().toString());
                json.put("access_token", XDUser.getUser().getToken());
            } catch (JSONException e) {
                // A JSONException is only logged, and the request still goes out with whatever
                // keys were added before the failure.
                Log.e(TAG, " set request json params  error message = " + e.getMessage());
            }

            // 不记录验证码和 access_token
            Log.d(TAG, " request params: mobile = " + json.optString("mobile") + ", area_code = " + json.optString("area_code"));
            try {

                // The body is the JSON text as a StringEntity with a UTF-8 JSON content type, and
                // both callbacks dismiss the progress bar shown above.
                XDHTTPService.post("https://api.sdk-vendor.example/v1/user/bind_mobile", new StringEntity(json.toString()),
                        "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, JSONObject json) {
                        super.onFailure(e, json);
                        // The server's error_description is shown when present, and an empty one
                        // falls back to 认证失败. The dialog stays open so the user can correct the
                        // input and retry.
                        String msg = json.optString("error_description");
                        Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                        XDPlatform.dismissProgressBar();
                        if (msg == null || msg.length() == 0) {
                            msg = "认证失败";
                        }
                        XDView.alert(BindMobileDialog.this.getContext(), msg);
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject json) {
                        super.onSuccess(statusCode, json);
                        Log.d(TAG, XDPlatform.buildMessage("认证成功"));
                        XDPlatform.dismissProgressBar();
                        // The listener is told of success before the dialog is dismissed.
                        if (onResultListener != null) {
                            onResultListener.onResult(Constants.XD_ACTION_RET_BINDMOBILE_SUCCESS, "");
                        }
                        BindMobileDialog.this.dismiss();
                    }
                });
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, " send request error message = " + e.getMessage());
            }


        }
    }


}
