/*
 * Shows a payment screen for one order and sends the chosen payment either to Alipay or to a
 * Ping++/WeChat charge, reporting the outcome through XDPlatform.triggerPurchase. onCreate reads
 * the order JSON from the intent into the static orderInfo, scales and fills the layout, and wires
 * the buttons to submit, which hands the order to an IPayChannel. The static methods form a second
 * path: startAlipay builds a metadata map and has XDServerService create an order. It then either
 * signs the order and runs PayTask on a worker thread, whose status goes to mHandler, or requests
 * a charge whose response goes to pingxxHandler. Ping++ results return through onActivityResult.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.pingplusplus.android.Pingpp;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 充值界面
 */
@SuppressLint("NewApi")
public class XDPayActivity extends BaseActivity {

    /**
     * Both pay buttons; submit disables them and mRunnable re-enables them.
     */
    LinearLayout payAlipay, payWechat;
    /**
     * Static, so the click listener and any later instance see the order parsed by the most recent
     * onCreate.
     */
    static JSONObject orderInfo;
    /**
     * The static block sets this to WX; getCharge uses its ordinal as the message code, which
     * selects the branch in pingxxHandler.
     */
    public static ChannelEnum payMethod;
    /**
     * Endpoint that getCharge and getPingxxCharge pass to XDServerService.getPingxxCharge; being
     * public and non-final, other code can replace it before a charge is requested.
     */
    public static String URL = "https://api.payments.example/v1/sdk/pingpp_charge";
    private LinearLayout layout_start;

    TextView userName, amount, productName;
    ImageButton close;
    ImageView logo;

    static {
        payMethod = ChannelEnum.WX;
    }

    /**
     * Bound to the main looper because charge responses arrive from HTTP callbacks and
     * Pingpp.createPayment needs the UI thread; msg.obj is the charge JSON as a string.
     */
    private static final Handler pingxxHandler = new Handler(
            Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String data = (String) msg.obj;
            // When the code matches WX and pingpp_wx_status is false, the listener first gets
            // error code 18, and then the same data still goes to payWithWX instead of Ping++.
            if (msg.what == ChannelEnum.WX.ordinal() && !XDPlatform.pingpp_wx_status) {
                XDPlatform.getLis().onResult(
                        18, "内部请求错误");
                XDPlatform.getInstance().payWithWX(XDPlatform.getActivity(),
                        data);
            } else {
                Pingpp.createPayment(
                        ActivityManager.getInstance().currentActivity(), data);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that first
     * loads this class; the Alipay worker thread in gotoAlipay posts its status here.
     */
    @SuppressLint("HandlerLeak")
    private static final Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            // Result wraps the status string that was posted as msg.obj.
            Result result = new Result((String) msg.obj);
            switch (msg.what) {
                case RQF_PAY: {
                    String resultStatus = result.getResult();
                    // Only "9000" counts as success; every other status, including the "4000" that
                    // gotoAlipay posts on an exception, reports "cancel".
                    if (resultStatus.equals("9000")) {
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                        XDPlatform.getInstance().triggerPurchase("9000");
                    } else {
                        XDPlatform.getInstance().triggerPurchase("cancel");
                        System.out.println("支付宝关闭充值界面");
                        if (resultStatus.equals("8000")) {
                        } else {
                        }
                    }
                    // Runs on both branches, so the progress bar shown by the pay listener is
                    // always dismissed and the screen closes once Alipay returns.
                    XDPlatform.dismissProgressBar();
                    ActivityManager.getInstance().finishActivity(
                            XDPayActivity.class);
                    break;
                }
                case RQF_LOGIN: {
                    Toast.makeText(XDPlatform._context, result.getResult(),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }

    };
    /**
     * Message code for Alipay results, sent by gotoAlipay and handled by mHandler.
     */
    private static final int RQF_PAY = 1;

    private static final int RQF_LOGIN = 2;
    private boolean is3rdPaying = false;

    /**
     * submit schedules this 3000 ms after disabling the buttons, so a second tap is blocked only
     * for that window and not until the payment finishes.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            payAlipay.setEnabled(true);
            payWechat.setEnabled(true);
        }
    };
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Publishes the handler so XDPlatform code can post charges to it as well.
        XDPlatform.pingxxHandler = pingxxHandler;
        // Registration lets the many finishActivity(XDPayActivity.class) calls in this class close
        // this screen.
        ActivityManager.getInstance().addActivity(this);

        // The window is sized from XDView's window size in dp converted to pixels; dimAmount 0
        // leaves whatever is behind the dialog undimmed.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels);
        lp.width = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels);
        lp.alpha = 1.0f;
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);


        setContentView(Res.layout("pay"));

        float transformScale = XDView.getTransformScale();
        layout_start = (LinearLayout) findViewById(Res.id("payLayout"));

        // When the scaled window would be taller (landscape) or wider (portrait) than the screen,
        // the pivot is moved by the overflow so that setScaleX/Y shrinks the layout toward the
        // visible area. For example, if dp2px gives 800 px and the screen height is 720, then
        // yTranslate = 80 and pivotY = 360 - 80 = 280.
        if (XDView.isLandscape) {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > XDView
                    .getScreenSize().heightPixels) {
                float yTranslate = DensityUtil.dp2px(this,
                        XDView.getXDWindowSize().heightPixels)
                        - XDView.getScreenSize().heightPixels;
                layout_start.setPivotX(DensityUtil.dp2px(this,
                        XDView.getXDWindowSize().widthPixels) / 2);
                layout_start.setPivotY(XDView.getScreenSize().heightPixels / 2
                        - yTranslate);
            }
        } else {

            // Portrait counterpart: the overflow is measured on width and moves pivotX, while
            // pivotY stays at half the window height.
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > XDView
                    .getScreenSize().widthPixels) {
                float xTranslate = DensityUtil.dp2px(this,
                        XDView.getXDWindowSize().widthPixels)
                        - XDView.getScreenSize().widthPixels;
                layout_start.setPivotX(XDView.getScreenSize().widthPixels / 2
                        - xTranslate);
                layout_start.setPivotY(DensityUtil.dp2px(this,
                        XDView.getXDWindowSize().heightPixels) / 2);
            }
        }

        layout_start.setScaleX(transformScale);
        layout_start.setScaleY(transformScale);

        close = (ImageButton) findViewById(Res.id("pay_close"));
        userName = (TextView) findViewById(Res.id("pay_username"));
        amount = (TextView) findViewById(Res.id("pay_amount"));
        productName = (TextView) findViewById(Res.id("pay_productName"));
        logo = (ImageView) findViewById(Res.id("pay_protrait"));

        // The bundled default portrait is shown at once with an 8 dp border; for non-guests it is
        // replaced asynchronously by the downloaded avatar with a 2 dp border.
        Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),
                Res.drawable("xd_default_portrait"));
        logo.setImageBitmap(XDImageHelper.getCircularBitmapWithWhiteBorder(
                tempBitmap, DensityUtil.dp2px(mContext, 8f)));
        String userId = XDUser.getUser().getXdId();
        // Falls back to getID when the XD id is null or empty, so the avatar request always
        // carries some id.
        if (userId == null || userId.length() == 0) {
            userId = XDUser.getUser().getID();
        }

        if (!XDUser.getUser().isGuester()) {
            XDHTTPService.getImage("http://forum.example/ucenter/avatar.php?uid="
                    + userId, new XDHTTPService.bitmapHandler() {

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The null check guards against the callback arriving after the view fields
                    // have been cleared.
                    if (null != logo) {
                        logo.setImageBitmap(XDImageHelper
                                .getCircularBitmapWithWhiteBorder(bitmap,
                                        DensityUtil.dp2px(mContext, 2f)));
                    }
                }
            });
        }

        XDLoginService.fetchAutoLoginUrl();
        try {
            // Guests get a fixed label instead of a user name; an exception while reading the name
            // only leaves the field blank.
            if (XDUser.getUser().isGuester()) {
                userName.setText("游客账号");
            } else {
                userName.setText(XDUser.getUserName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final String jsonStr = this.getIntent().getStringExtra("orderInfo");
            orderInfo = new JSONObject(jsonStr);
            // The amount is in cents: "600" becomes 600 / 100.0f = 6.0, which shows as "6.0元".
            amount.setText(Integer.valueOf(orderInfo.getString("amount"))
                    / 100.0f + "元");
            String name = orderInfo.getString("product_name");
            // Product name is set only when non-empty; otherwise the layout's default text stays.
            if (null != name && name.length() != 0) {
                productName.setText(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Closing finishes the screen without a transition animation and reports "cancel" to the
        // purchase listener.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                if (id == Res.id("pay_close")) {
                    close();
                    overridePendingTransition(0, 0);
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
            }
        };
        close.setOnClickListener(closeListener);

        payAlipay = (LinearLayout) findViewById(Res.id("pay_alipay_commit"));
        payWechat = (LinearLayout) findViewById(Res.id("pay_wechat_commit"));

        // 没有配置微信appid或者没有安装微信客户端
        if (XDPlatform.getPingppAppId().isEmpty()
                || !WXAPIHelper.getWxApi().isWXAppInstalled()) {
            // 隐藏掉微信支付
            payWechat.setVisibility(View.GONE);
            // 隐藏推荐
            ImageView bt_recommand = (ImageView) findViewById(Res
                    .id("pay_recommand"));
            bt_recommand.setVisibility(View.GONE);
        }

        // Each tap shows a non-cancelable progress bar and hides the pay layout before choosing
        // the channel by view id; the layout is not shown again in this class.
        View.OnClickListener payListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();
                XDPlatform.showProgressBar(ActivityManager.getInstance()
                                .currentActivity(),
                        "等待支付平台完成支付", false, false);
                layout_start.setVisibility(View.INVISIBLE);
                if (id == Res.id("pay_alipay_commit")) {
                    submit(new Alipay(), orderInfo);
                } else if (id == Res.id("pay_wechat_commit")) {
                    submit(new WeChat(), orderInfo);
                    // Only the WeChat path sets this flag; onActivityResultData clears it when
                    // Ping++ returns.
                    XDPlatform.isIn3rdActivity = true;
                }
            }
        };
        payAlipay.setOnClickListener(payListener);
        payWechat.setOnClickListener(payListener);
    }

    /**
     * Finishes through ActivityManager rather than finish(); any exception is only printed.
     */
    public void close() {
        try {
            ActivityManager.getInstance().finishActivity(XDPayActivity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The delayed re-enable is posted on a Handler of the calling thread, the UI thread when
     * reached from the click listener, and is scheduled before pay runs, so it fires even if pay
     * throws.
     */
    void submit(IPayChannel paymentChannel, JSONObject orderInfo) {
        payAlipay.setEnabled(false);
        payWechat.setEnabled(false);

        Handler handler = new Handler();
        handler.postDelayed(mRunnable, 3000);
        paymentChannel.pay(orderInfo);
    }

    /**
     * @param data 在 onActivityResult 中获得
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        /** 支付页面返回处理 */
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            // Runs for every result code of a Ping++ payment, so the progress bar and the
            // third-party flag are reset even when the user backs out.
            XDPlatform.dismissProgressBar();
            XDPlatform.isIn3rdActivity = false;
            Log.e("PAY", "requestCode : " + requestCode);
            // For any result code other than RESULT_OK nothing is reported and the screen stays
            // open.
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                // 处理返回值
                // - "success" 表示支付成功
                // - "fail" 表示支付失败
                // - "cancel" 表示取消支付

                Log.e("PayActivity", result);
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg"); // 附加信息

                Log.e("sdklib", "pay result:" + result + "; errorMsg :"
                        + errorMsg + "; extraMsg: " + extraMsg);

                String msg;
                // The message text is derived for each outcome, but only "success" and "cancel"
                // reach triggerPurchase; "fail", "invalid" and any other value close the screen
                // without a purchase callback.
                if (result.equals("success")) {
                    msg = "支付成功";
                } else if (result.equals("cancel")) {
                    msg = "支付取消";
                } else if (result.equals("invalid")) {
                    msg = "请先安装微信";
                } else {
                    msg = "支付失败";
                }
                if (result.equals("success")) {
                    XDPlatform.getInstance().triggerPurchase(result);
                } else if (msg.equals("支付取消")) {
                    System.out.println("取消微信支付");
                    XDPlatform.getInstance().triggerPurchase("cancel");
                }
                close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled before super so the Ping++ result is processed even if the base class also
        // reacts to it.
        onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * onActivityResultData compares against Pingpp.REQUEST_CODE_PAYMENT, not this constant.
     */
    public static final int REQUEST_CODE_PAYMENT = 20001;

    public void getCharge(final JSONObject orderInfo) {
        // On success the charge is forwarded with payMethod's ordinal as the code; each of the
        // three failure overloads reports code 18, dismisses the progress bar and finishes the
        // screen.
        XDServerService.getPingxxCharge(URL, orderInfo,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Message msg = new Message();
                        msg.what = payMethod.ordinal();
                        msg.obj = response.toString();
                        pingxxHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONArray errorResponse) {
                        XDPlatform.getLis().onResult(
                                18,
                                "网络请求失败");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        XDPlatform.getLis().onResult(
                                18,
                                "网络请求失败");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        XDPlatform.getLis().onResult(
                                18,
                                "网络请求失败");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                    }
                });
    }

    /**
     * cx must be an Activity, since it is cast to one to reach its WindowManager; any other
     * Context throws ClassCastException.
     */
    protected static DisplayMetrics getDisplayMetrics(Context cx) {

        DisplayMetrics dm = new DisplayMetrics();
        android.view.Display display = ((android.app.Activity) cx)
                .getWindowManager().getDefaultDisplay();

        display.getMetrics(dm);
        return dm;

    }

    /**
     * Creates a server order from the app key and product name and goes straight to Alipay
     * signing, with no paymentType or install check.
     */
    public static void startAlipay(final String appKey, final String productName) {
        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject obj) {
                gotoAlipay(obj);
            }

        }, appKey, productName);
    }

    public static void payForAlipay(JSONObject data) {

        // Converts the JSON to a string map, so every field the overload below reads must be
        // present under the same key.
        Map<String, String> map = XDPlatform.jsonToMap(data);
        startAlipay(map);

    }

    /**
     * Main entry for a payment: builds the order metadata, creates the order on the server, and in
     * the callback chooses emulator web pay, Alipay or Ping++ by paymentType.
     */
    public static void startAlipay(Map<String, String> data) {

        // "amount" must be a decimal integer string; a missing or non-numeric value throws before
        // any order is created.
        int amount = Integer.valueOf(data.get("amount"));
        final String appid = data.get("appid");
        final String appkey = data.get("appkey");
        final String productName = data.get("product_name");
        String extInfo = data.get("orderid");
        String ext = data.get("ext");

        String gameUserId = data.get("sid");
        String productId = data.get("product_id");
        String roleId = data.get("role_id");
        String subPayment = data.get("subPayment");
        final String paymentType = data.get("paymentType");

        Map<String, String> meta = new HashMap<String, String>();
        meta.put("appid", appid);
        meta.put("orderid", extInfo);
        // ext is optional, but one longer than 512 characters aborts the whole payment with only a
        // log line: a 513-character ext creates no order and reports nothing to the listener.
        if (ext != null && !ext.equals("")) {
            if (ext.length() > 512) {
                Log.v("XDSDK",
                        "EXT length out of range. check it again!");
                return;
            }
            meta.put("ext", ext);
        }

        // Optional fields go into the metadata only when non-null and non-empty, so empty strings
        // are never sent.
        if (gameUserId != null && !gameUserId.equals("")) {
            meta.put("sid", gameUserId);
        }

        if (productId != null && !productId.equals("")) {
            meta.put("product_id", productId);
        }

        if (roleId != null && !roleId.equals("")) {
            meta.put("role_id", roleId);
        }

        if (paymentType != null && !paymentType.equals("")) {
            meta.put("paymentType", paymentType);
        }

        if (subPayment != null && !subPayment.equals("")) {
            meta.put("subPayment", subPayment);
        }

        // On an emulator this replaces any caller-supplied subPayment with "emulator".
        if (XDCore.isEmulatorPay()) {
            meta.put("subPayment", "emulator");
        }

        XDServerService.createNewOrder(new XDNotification.CreateOrder() {

            @Override
            public void loaded(JSONObject obj) {
                try {
                    // The created order is enriched with the app id, key and, when non-empty, the
                    // product name under the key "Product_Name".
                    obj.put("appid", appid);
                    obj.put("appkey", appkey);
                    if (null != productName && productName.length() != 0) {
                        obj.put("Product_Name", productName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Emulator payments skip both channels and go to fetchAutoLoginUrlandPay with the
                // new order id.
                if (XDCore.isEmulatorPay()) {
                    try {
                        XDLoginService.fetchAutoLoginUrlandPay(obj
                                .getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // paymentType chooses the channel; values other than "alipay" and "pingpp" leave
                // the created order unpaid with no callback.
                if (paymentType.equals("alipay")) {
                    // If no activity resolves the alipays scheme, this screen is finished and the
                    // order id goes to fetchAutoLoginUrlandPay instead.
                    if (checkAliPayInstalled(XDPlatform._context)) {
                        gotoAlipay(obj);
                    } else {
                        try {
                            ActivityManager.getInstance().finishActivity(
                                    XDPayActivity.class);
                            XDLoginService.fetchAutoLoginUrlandPay(obj
                                    .getString("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (paymentType.equals("pingpp")) {
                    // Charge request body: is_tmp is "1" for guest users, and "game" is added only
                    // when pingpp_wx_status is true.
                    JSONObject charge = new JSONObject();
                    try {

                        charge.put("client_id", appid);
                        charge.put("order_id", obj.get("id"));
                        if (null != productName && productName.length() != 0) {
                            charge.put("subject", productName);
                        }
                        charge.put("body", "xdcom");
                        charge.put("access_token", XDUser.getUser().getToken());
                        charge.put("is_tmp",
                                XDUser.getUser().isGuester() ? "1" : "0");
                        if (XDPlatform.pingpp_wx_status) {
                            charge.put("game", XDPlatform.getAppid());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getPingxxCharge(charge);

                }

            }
        }, amount, meta);
    }

    public static void gotoAlipay(JSONObject data) {
        // Asks the server to sign the order, then selects Alipay's sandbox when the response's
        // "env" is "sandbox" and online otherwise, before paying with "orderStr".
        XDServerService.signOrderInfo(new XDNotification.SignOrder() {

            @Override
            public void loaded(JSONObject data) {
                try {
                    final String env = data.optString("env", null);
                    if (env != null && env.equals("sandbox")) {
                        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
                    } else {
                        EnvUtils.setEnv(EnvUtils.EnvEnum.ONLINE);
                    }
                    final String paramStr = data.getString("orderStr");
                    // payV2 blocks until the user leaves Alipay, so it runs on its own thread and
                    // posts its status to mHandler.
                    final Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                PayTask alipay = new PayTask(ActivityManager
                                        .getInstance().currentActivity());
                                // 调用支付接口
                                Map<String, String> result = alipay.payV2(
                                        paramStr, true);

                                // Any exception here, including a result memo that is not JSON or
                                // lacks "sign", posts "4000" instead, so mHandler reports
                                // "cancel".
                                String resultStatus = result.get("resultStatus");
                                String resultMemo = result.get("result");
                                JSONObject resultMemoJ = new JSONObject(
                                        resultMemo);
                                String sign = resultMemoJ.getString("sign");
                                String sign1 = URLEncoder.encode(sign, "utf-8");

                                Message msgObj = new Message();
                                msgObj.what = RQF_PAY;
                                msgObj.obj = resultStatus;
                                mHandler.sendMessage(msgObj);

                            } catch (Exception e) {
                                Message msgObj = new Message();
                                msgObj.what = RQF_PAY;
                                msgObj.obj = "4000";
                                mHandler.sendMessage(msgObj);
                                e.printStackTrace();
                            }
                        }
                    };
                    // 必须异步调用
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, data);
    }

    /**
     * Static variant of getCharge; the success message uses RQF_LOGIN as its code rather than
     * payMethod's ordinal, so pingxxHandler takes its WX branch only if that ordinal equals
     * RQF_LOGIN.
     */
    public static void getPingxxCharge(final JSONObject orderInfo) {
        XDServerService.getPingxxCharge(URL, orderInfo,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject response) {
                        Message msg = new Message();
                        msg.what = RQF_LOGIN;
                        msg.obj = response.toString();
                        pingxxHandler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONArray errorResponse) {
                        XDPlatform.getLis().onResult(
                                18,
                                "网络请求失败");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                    }

                    @Override
                    public void onFailure(Throwable e, JSONObject errorResponse) {
                        XDPlatform.getLis().onResult(
                                18,
                                "网络请求失败");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        XDPlatform.getLis().onResult(
                                18,
                                "网络请求失败");
                        XDPlatform.dismissProgressBar();
                        ActivityManager.getInstance().finishActivity(
                                XDPayActivity.class);
                    }

                });
    }

    /**
     * Reports whether any installed activity handles the alipays URI scheme with ACTION_VIEW; no
     * resolving activity yields false.
     */
    public static boolean checkAliPayInstalled(Context context) {

        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context
                .getPackageManager());
        return componentName != null;
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super, so "cancel" is reported as the screen closes.
        XDPlatform.getInstance().triggerPurchase("cancel");
    }

    protected void onResume() {
        super.onResume();
        Log.e("PAY", "onResume");
        // Called on every resume, including when the user returns from a third-party payment app.
        XDPlatform.thirdPayTimeout();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 处理Activity的窗口焦点改变事件
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * 隐藏底部navigation bar
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // The immersive sticky flag exists from KitKat on, so earlier versions leave the
        // navigation bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

    /**
     * 方向变化回调
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("Pay", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also asks ActivityManager to finish XDPayActivity as this instance is destroyed.
        ActivityManager.getInstance().finishActivity(
                XDPayActivity.class);
    }
}
