package com.xd.sdk.security;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.RequestParams;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONObject;

/**
 * 发送短信验证码按钮：注册、绑定手机或二次验证，发送后倒计时
 */
public class VerificationHelper {
    private static final String SEND_SMS = "/sms/send";
    private static final int COUNT_DOWN_SECONDS = 60;

    private final TextView action;
    private EditText countryCode;
    private EditText phone;
    private String uid;
    private int maxRetryCount = -1;
    private Runnable onRetryUsedUp;
    private int sentCount = 0;
    private boolean isBindMobile = false;
    private String token;
    private CountDownTimer timer;

    public VerificationHelper(TextView action, EditText countryCode, EditText phone) {
        this.action = action;
        this.countryCode = countryCode;
        this.phone = phone;
        init();
    }

    // 二次验证：发到该账号绑定的手机
    public VerificationHelper(TextView action, String uid) {
        this.action = action;
        this.uid = uid;
        init();
    }

    // 发送count次后点击执行runnable
    public void setMaxRetryCount(int count, Runnable runnable) {
        this.maxRetryCount = count;
        this.onRetryUsedUp = runnable;
    }

    public void setIsBindMobile(boolean isBindMobile, String token) {
        this.isBindMobile = isBindMobile;
        this.token = token;
    }

    private void init() {
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        if (maxRetryCount >= 0 && sentCount >= maxRetryCount) {
            if (onRetryUsedUp != null) {
                onRetryUsedUp.run();
            }
            return;
        }
        RequestParams params = new RequestParams();
        if (phone != null) {
            String mobile = phone.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                XDView.alert(action.getContext(), "请输入手机号码");
                return;
            }
            String area = countryCode.getText().toString();
            if (TextUtils.isEmpty(area) && countryCode.getHint() != null) {
                area = countryCode.getHint().toString();
            }
            params.put("area_code", area);
            params.put("mobile", mobile);
            params.put("type", isBindMobile ? "bind" : "register");
            if (isBindMobile) {
                params.put("access_token", token);
            }
        } else {
            params.put("uid", uid);
        }
        sentCount++;
        action.setEnabled(false);
        XDHTTPService.post_(SEND_SMS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                countDown();
            }

            @Override
            public void onFailure(Throwable e, JSONObject json) {
                action.setEnabled(true);
                String msg = json.optString("error_description");
                XDView.alert(action.getContext(), msg.length() > 0 ? msg : "验证码发送失败");
            }

            @Override
            public void onFailure(Throwable e) {
                action.setEnabled(true);
                Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void countDown() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(COUNT_DOWN_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                action.setText((millisUntilFinished + 999) / 1000 + "秒后重发");
            }

            @Override
            public void onFinish() {
                action.setEnabled(true);
                action.setText("重新获取");
            }
        };
        timer.start();
    }
}
