/*
 * Handles real-name verification. checkRealName reads extMsg to decide whether verification is
 * needed and, depending on strict, shows either this dialog directly or a softer prompt that leads
 * to it. The dialog collects a name and ID number and sends them with RealNameHelper.fetch. On
 * success it also passes them to Certify when a current AccessToken exists, then reports code 2
 * and closes. strict sets the wording and close behaviour: 2 closes without asking, 1 and 3 report
 * 5 on leaving, other values report 2. openRealName shows it with strict 3 and translates codes
 * for XDPlatform's global listener.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.Certify;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callback;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.DensityUtil;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */
public class RealNameDialog extends XDDialog {

    private OnResultListener onResultListener;
    private static final String TAG = "RealNameDialog";
    /**
     * The token sent with the form; checkRealName takes it from extMsg when present, so it need
     * not be the current user's.
     */
    private String accessToken = "";
    /**
     * Sent to the server as is_tmp, "1" or "0".
     */
    private boolean isTmp = false;
    /**
     * Only chooses the title text.
     */
    private boolean isRegistering = false;
    /**
     * 1 and 3 mark verification as required in the text and make leaving report 5; 2 lets close
     * report 2 at once; other values use the milder wording and report 2.
     */
    private int strict = 0;

    public RealNameDialog(Context context, String accessToken, boolean isTmp, boolean isRegistering, OnResultListener onResultListener, int strict) {
        super(context);
        this.accessToken = accessToken;
        this.onResultListener = onResultListener;
        this.isTmp = isTmp;
        this.isRegistering = isRegistering;
        this.strict = strict;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.layout(getContext(), "xdsdk__page_real_name_content"));
        findViewById("back").setVisibility(View.INVISIBLE);
        final TextView name = (TextView) findViewById("name");
        final TextView id_number = (TextView) findViewById("id_number");
        Button submit = (Button) findViewById("submit");
        // Any editor action on the ID field submits, and returning true consumes the action.
        id_number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSubmit(accessToken, isTmp);
                return true;
            }
        });
        if (isRegistering) {
            ((TextView) findViewById("title")).setText("注册成功");
        } else {
            ((TextView) findViewById("title")).setText("安全实名认证");
        }
        ((TextView) findViewById("content")).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // strict 1 and 3 add a first line stating the account is not yet verified.
        if(strict == 1 || strict == 3){
            ((TextView) findViewById("content")).setText("你的账号尚未通过实名认证\n根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【星河客服】进行人工认证。");
        } else {
            ((TextView) findViewById("content")).setText("根据文化部《网络游戏管理暂行办法》的相关要求，游戏用户需使用有效身份证件进行实名认证。海外用户请联系【星河客服】进行人工认证。");
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById("form_content").getLayoutParams();
        // The -10dp margin pulls the form up toward the content text.
        lp.topMargin = DensityUtil.dp2px(getContext(), -10);
        findViewById("form_content").setLayoutParams(lp);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit(accessToken, isTmp);
            }
        });

        findViewById("close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With strict 2 the close button reports 2 at once, with no confirmation.
                if (strict == 2) {
                    if (onResultListener != null) {
                        onResultListener.onResult(2, "");
                    }
                    dismiss();
                    return;
                }

                // The stronger warning appears only for strict 1; strict 3 and every other value
                // get the milder text.
                String title = strict == 1 && strict != 3 ? "未经实名认证的用户将无法正常游戏，确认离开吗?" : "未进行实名认证可能会影响部分游戏功能的体验。";
                // The confirm label is 离开 for strict 1, 回到游戏 for 3 and 进入游戏 otherwise; the second
                // button does nothing, so the form stays up.
                XDView.alert(title,
                        "", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (onResultListener != null) {
                                    // Leaving under strict 1 or 3 reports 5 with REALNAME_CANCEL;
                                    // otherwise it reports 2 with an empty message, the same code
                                    // a successful submit uses.
                                    if (strict == 1 || strict == 3) {
                                        onResultListener.onResult(5, "REALNAME_CANCEL");
                                    } else {
                                        onResultListener.onResult(2, "");
                                    }
                                }
                                dismiss();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        }, strict == 1 ? "离开" : (strict == 3 ? "回到游戏" : "进入游戏"), strict == 1 ? "继续认证" : "去认证");
            }
        });
    }

    /**
     * The fields are re-read here rather than captured in onCreate. An empty name is reported
     * before an empty ID, and only emptiness is checked, so the server decides validity.
     */
    private void onSubmit(String access_token, final boolean isTmp) {
        final TextView name = (TextView) findViewById("name");
        final TextView id_number = (TextView) findViewById("id_number");
        final String nameText = name.getText().toString();
        final String id_numberText = id_number.getText().toString();
        if (TextUtils.isEmpty(nameText)) {
            XDView.alert(getContext(), "请填写真实姓名");
        } else if (TextUtils.isEmpty(id_numberText)) {
            XDView.alert(getContext(), "请填写真实有效证件信息");
        } else {
            XDPlatform.showProgressBar(getContext());

            RealNameHelper.fetch(nameText, id_numberText, access_token, isTmp, new Callback() {
                @Override
                public void onSuccess(Object... objects) {
                    Log.i(TAG, XDPlatform.buildMessage(""));

                    // Certify is called only when a current AccessToken exists, and its callback
                    // ignores the outcome, so it never changes what is reported.
                    final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if (accessToken != null) {
                        Certify.certify(nameText, id_numberText, new Certify.ICertifyCallback() {
                            @Override
                            public void certifyInfo(boolean isCertified, Throwable exception) {
                            }
                        });
                    }

                    // Success is reported right after fetch succeeds, without waiting for Certify.
                    onResultListener.onResult(2, "REALNAME_SUBMIT_SUCCESS");
                    XDPlatform.dismissProgressBar();
                    dismiss();
                }

                @Override
                public void onFailure(Object... objects) {
                    Log.e(TAG, XDPlatform.buildMessage("认证失败"));
                    XDPlatform.dismissProgressBar();
                    String msg = "认证失败";
                    // RealNameHelper passes the message as the first argument; 认证失败 is used only
                    // when there is no String argument. The dialog stays open for a retry.
                    if (objects != null && objects.length > 0 && objects[0] instanceof String) {
                        msg = (String) objects[0];
                    }
                    XDView.alert(RealNameDialog.this.getContext(), msg);
                }
            });
        }
    }

    public static void checkRealName(Context context, JSONObject extMsg, OnResultListener listener, int strict) {
        // Defaults isTmp and isRegistering to false.
        checkRealName(context, extMsg, false, false, listener, strict);
    }

    public static void checkRealName(Context context, JSONObject extMsg, boolean isRegistering, OnResultListener listener, int strict) {
        // Defaults isTmp to false.
        checkRealName(context, extMsg, false, isRegistering, listener, strict);
    }

    public static void checkRealName(final Context context, final JSONObject extMsg, final boolean isTmp, final boolean isRegistering,
                                     final OnResultListener onResultListener, final int strict) {
        try {
            // Verification is needed only when authoriz_state equals "0"; a missing key or any
            // other value reports 2 at once on the calling thread. extMsg must be non-null, or
            // has() throws.
            if ((extMsg.has("authoriz_state") && extMsg.getString("authoriz_state").equals("0"))) {

                // The token from extMsg takes precedence; only without it is the current user's
                // token used.
                final String accessToken = extMsg.has("access_token") ? extMsg
                        .getString("access_token"): XDUser.getUser().getToken();

                ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // strict 1 or 3 opens the form directly. Otherwise a prompt lets the
                            // user continue with code 2 (进入游戏) or open the form (去认证).
                            if (strict == 1 || strict == 3 ) {
                                new RealNameDialog(context, accessToken, isTmp, isRegistering, onResultListener, strict).show();
                            } else {
                                XDView.alert("你的账号尚未通过实名认证，可能会影响部分游戏功能的体验。" ,
                                        "", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (onResultListener != null) {
                                                    onResultListener.onResult(2, "");
                                                }
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                new RealNameDialog(context, accessToken, isTmp, isRegistering, onResultListener, strict).show();
                                            }
                                        }, "进入游戏", "去认证");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any exception while building the UI reports 6, the same code as a
                            // JSON read failure.
                            onResultListener.onResult(6, "Real name verify failed.");
                        }
                    }
                });

            } else {
                onResultListener.onResult(2, "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onResultListener.onResult(6, "Real name verify failed.");
        }
    }

    public static void openRealName() {
        ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RealNameDialog dialog = null;
                try {
                    // Uses the current user's token, sends isGuester() as isTmp and passes strict
                    // 3, so a confirmed close reports 5 and reaches the global listener as
                    // XD_ACTION_RET_REALNAME_FAILED with REALNAME_CANCEL; only code 2 maps to
                    // XD_ACTION_RET_REALNAME_SUCCESS.
                    dialog = new RealNameDialog(ActivityManager.getInstance().currentActivity(),
                            XDUser.getUser().getToken(), XDUser.getUser().isGuester(), false, new OnResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            if (code == 2) {
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_SUCCESS, "");
                            } else {
                                XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, msg);
                            }
                        }
                    }, 3);
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // This also covers a missing current user, since getToken() on null throws
                    // inside the try.
                    XDPlatform.getLis().onResult(Constants.XD_ACTION_RET_REALNAME_FAILED, "Real name verify failed.");
                }

            }
        });
    }
}
