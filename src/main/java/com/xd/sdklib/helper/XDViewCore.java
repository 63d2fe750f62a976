/*
 * Base dialog for the SDK's account and payment screens. It builds a fixed-size window from the
 * orientation flag and scales it to full size on tablets or two-thirds on phones. Subclass layouts
 * are swapped into one inner container, with optional slide animations. The constructors run
 * goonInit, which must finish before setView or any button setup, because those use the inflater
 * and container it creates. The static isLandscape flag is shared by every instance and by the
 * static size helpers, so the most recently constructed dialog decides what getXDWindowSize
 * returns. Results go back through XDCore's result callback as numeric codes, and setUpWebView
 * runs an in-dialog payment or login page that copies WebView cookies into the HTTP client after
 * an OAuth callback.
 */
package com.xd.sdklib.helper;

import android.R;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.Callbacks;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.http.JsonHttpResponseHandler;
import com.xd.sdklib.helper.http.PersistentCookieStore;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Stack;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

/**
 * Abstract: the back button calls showBind and showLogin, which this class does not define, so a
 * concrete subclass supplies them.
 */
public abstract class XDViewCore extends Dialog implements XDViewIF {
    public Context context_;
    protected LayoutInflater mInflater;
    protected LinearLayout layout;
    protected LinearLayout layoutall;
    protected Activity containerActivity;

    /**
     * Only the stack's size matters. Each PUSH in setView adds a placeholder object and each POP
     * removes one, so a POP with nothing pushed plays no animation; dismiss empties it.
     */
    protected Stack<R.integer> animStack;

    /**
     * Static, so one value is shared by all dialogs and the static helpers; each constructor
     * overwrites it, and the first constructor defaults it to false (portrait).
     */
    protected static Boolean isLandscape = false;
    protected float scale;
    /**
     * Device display metrics, with width and height swapped into landscape order when the platform
     * reports landscape (see setScreenSize).
     */
    protected DisplayMetrics screenSize;

    @SuppressLint("InflateParams")
    public XDViewCore(Context context) {
        // Both constructors apply the SDK's "dialog" style and then share the same initialisation.
        super(context, Res.style("dialog"));
        goonInit(context, false);
    }

    @SuppressLint("InflateParams")
    public XDViewCore(Context context, Boolean landscape) {
        super(context, Res.style("dialog"));
        goonInit(context, landscape);
    }

    @SuppressLint("NewApi")
    private void goonInit(Context context, Boolean landscape) {
        // A transparent window background means only the inflated layout is drawn, not the default
        // dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        animStack = new Stack<>();

        isLandscape = landscape;
        screenSize = getDisplayMetrics(context);
        // setScreenSize changes the same metrics object in place and returns it.
        screenSize = XDViewCore.setScreenSize(screenSize);
        Log.v("log", "screenSize = " + screenSize.toString());

        this.context_ = context;
        mInflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent, so the root's own layout params are ignored; the
        // inner container is then sized explicitly from the fixed dp window size.
        layoutall = (LinearLayout) mInflater.inflate(Res.layout("dialoglayout"), null);

        layout = (LinearLayout) layoutall.findViewById(Res.id("dialoglayout"));
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                DensityUtil.dp2px(context_, getXDWindowSize().widthPixels),
                DensityUtil.dp2px(context_, getXDWindowSize().heightPixels)));

        setContentView(layoutall);
        // Pan mode moves the window up when the keyboard opens instead of resizing the fixed-size
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The window gets the same converted pixel size as the inner container, so the two stay
        // aligned before scaling.
        layoutParams.height = DensityUtil.dp2px(context_, getXDWindowSize().heightPixels);
        layoutParams.width = DensityUtil.dp2px(context_, getXDWindowSize().widthPixels);
        layoutParams.dimAmount = 0.3f;
        getWindow().setAttributes(layoutParams);
        float scale;
        // getTransformScale goes through XDPlatform._context; if that is null the call throws
        // NullPointerException, and 0.67 is used as a phone-like fallback.
        try {
            scale = getTransformScale();
        } catch (NullPointerException e) {
            e.printStackTrace();
            scale = 0.67f;
        }
        // Only the inner container is scaled, not the window, so a phone shows the content at
        // two-thirds size inside the full-size window.
        layout.setScaleX(scale);
        layout.setScaleY(scale);


        // 窗口超出屏幕时居中显示
        if (isLandscape) {
            if (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) > screenSize.heightPixels) {
                // Half the overflow is scrolled away to centre the content. For example, if the
                // converted height is 1170 px on a screen 1080 px tall, overSize is 45 and the
                // layout scrolls down 45 px.
                float overSize = (DensityUtil.dp2px(context_, getXDWindowSize().heightPixels) - screenSize.heightPixels) / 2.0f;
                layoutall.scrollTo(0, (int) overSize);
            }
        } else {
            // Portrait checks width instead, and scrolls horizontally by half the overflow.
            if (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) > screenSize.widthPixels) {
                float overSize = (DensityUtil.dp2px(context_, getXDWindowSize().widthPixels) - screenSize.widthPixels) / 2.0f;
                layoutall.scrollTo((int) overSize, 0);
            }
        }

    }

    public void setContainerActivity(Activity activity) {
        containerActivity = activity;
    }

    /**
     * Measures the platform's activity, not this dialog's context, and returns full scale for
     * tablets and two-thirds for phones.
     */
    public static float getTransformScale() {
        DisplayMetrics dm = getDisplayMetrics(XDPlatform._context);
        if (isPad(dm)) {
            return 1.0f;
        } else {
            return 0.6666667f;
        }
    }

    /**
     * Returns fresh dp sizes, not pixels: 577×390 when the shared landscape flag is set, otherwise
     * 435×495. Callers convert them with DensityUtil.
     */
    public static DisplayMetrics getXDWindowSize() {
        DisplayMetrics dm = new DisplayMetrics();
        if (isLandscape) {
            dm.widthPixels = 577;
            dm.heightPixels = 390;
        } else {
            dm.widthPixels = 435;
            dm.heightPixels = 495;
        }
        return dm;
    }

    /**
     * Same as the metrics taken in goonInit: platform activity metrics, put into landscape order
     * when the platform is landscape.
     */
    public static DisplayMetrics getScreenSize() {
        DisplayMetrics dm = getDisplayMetrics(XDPlatform._context);
        dm = XDViewCore.setScreenSize(dm);
        return dm;
    }

    /**
     * @param displayMetrics context 获取
     * @return 是否是pad
     */
    public static boolean isPad(DisplayMetrics displayMetrics) {
        // Diagonal in inches is the pixel diagonal divided by densityDpi. For 1080×1920 at 480
        // dpi, sqrt(1166400+3686400)≈2203 and 2203/480≈4.6, so not a pad; for 1600×2560 at 320
        // dpi, ≈3019/320≈9.4, so a pad.
        double x = Math.pow(displayMetrics.widthPixels, 2);
        double y = Math.pow(displayMetrics.heightPixels, 2);
        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y) / displayMetrics.densityDpi;
        // 大于6.5尺寸则为Pad
        return screenInches > 6.5;
    }

    /**
     * Replaces the content with the given layout resource, without animation, and then shows the
     * dialog.
     */
    public void show(int layout) {
        setView(layout);
        show();
    }

    @Override
    public void show() {
        // The guard makes repeated show calls harmless while the dialog is already visible.
        if (!isShowing()) {
            super.show();
        }
    }


    protected static void openBroser(String link) {
        // Every opener first passes the link through the auto-login redirect, so the target page
        // opens with the user's session.
        link = XDLoginService.getAutoLoginUrlWithRedirect(link);
        Log.d("open Browser", link);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Opens the external browser from the platform context, so it needs no dialog instance.
        XDPlatform._context.startActivity(intent);
    }

    protected static void openWebView(String link) {
        openWebView(link, XDPlatform._context);
    }

    protected static void openWebView(String link, com.xd.sdk.Callback callback) {
        openWebView(XDPlatform._context, link, callback);
    }

    protected static void openWebView(String link, Context context) {
        openWebView(context, link, null);
    }

    /**
     * When a callback is given, it is registered and only its returned ID string travels in the
     * intent under "callback". The intent is built with the platform context but started from the
     * supplied context.
     */
    private static void openWebView(Context context, String link, com.xd.sdk.Callback callback) {
        link = XDLoginService.getAutoLoginUrlWithRedirect(link);
        Log.e("open webview", link);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", link);
        if (callback != null) {
            String callbackID = Callbacks.register(callback);
            intent.putExtra("callback", callbackID);
        }
        context.startActivity(intent);
    }

    protected static void openService(String link) {
        link = XDLoginService.getAutoLoginUrlWithRedirect(link);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", link);
        // The only opener that adds the userFeedback extra for XDWebView.
        intent.putExtra("userFeedback", true);
        XDPlatform._context.startActivity(intent);
    }

    public static void openReport(String link) {
        link = XDLoginService.getAutoLoginUrlWithRedirect(link);
        Intent intent = new Intent(XDPlatform._context, XDWebView.class);
        intent.putExtra("url", link);
        XDPlatform._context.startActivity(intent);
    }

    public boolean isContextChanged(Context context) {
        // Reference comparison: true for any different Context object, even one for the same
        // activity.
        return context_ != context;
    }

    protected void setView(View view) {
        // The container holds exactly one child; each setView removes the previous screen first.
        layout.removeAllViews();
        layout.addView(view);
    }

    protected void setView(int view) {
        layout.removeAllViews();
        layout.addView(mInflater.inflate(view, null));
    }

    /**
     * The new view is added before the animation is chosen. PUSH slides in from the right, POP
     * slides in from the left only if something was pushed, and any other value passes null, which
     * clears a previous animation.
     */
    protected void setView(int view, AnimationEnum animation) {
        layout.removeAllViews();
        layout.addView(mInflater.inflate(view, null));

        Animation anim = null;
        if (animation == AnimationEnum.PUSH) {
            animStack.push(new R.integer());
            anim = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_right_slide"));
        } else if (animation == AnimationEnum.POP) {
            if (!animStack.isEmpty()) {
                animStack.pop();
                anim = AnimationUtils.loadAnimation(context_, Res.anim("animation_from_left_slide"));
            }
        }
        layout.setAnimation(anim);
    }

    protected static DisplayMetrics getDisplayMetrics(Context context) {
        // The context must be an Activity; any other Context fails the cast with
        // ClassCastException.
        WindowManager wm = ((Activity) context).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Makes the hidden back button visible. bindViewBack picks which screen the POP animation
     * returns to: bind (with true) or login.
     */
    protected void setUpBackButton(final Boolean bindViewBack) {
        ImageButton backButton = (ImageButton) findViewById(Res.id("back"));
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bindViewBack) {
                    showBind(AnimationEnum.POP, true);
                } else {
                    showLogin(AnimationEnum.POP);
                }
            }
        });
    }

    protected void setUpAlipayBackButton() {
        ImageButton backButton = (ImageButton) this.findViewById(Res.id("back"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the Alipay page closes the dialog, shows a "payment cancelled" toast
                // and reports result code 19 with an empty message.
                dismiss();
                Toast.makeText(context_, "支付取消", Toast.LENGTH_SHORT).show();
                XDCore.getInstance().getRetInfo().onResult(19, "");
            }
        });
    }

    protected void setUpCloseButton() {
        ImageButton closeButton = (ImageButton) findViewById(Res.id("close"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button's tag tells which screen is closing and picks the result code.
                // "UserCenter" reports 2 the first time isNeedCallback is false (and sets it),
                // otherwise 10.
                if (v.getId() == Res.id("close")) {
                    Integer exitType = null;
                    if (v.getTag().equals("UserCenter")) {
                        if (!XDPlatform.isNeedCallback) {
                            XDPlatform.isNeedCallback = true;
                            exitType = 2;
                        } else {
                            exitType = 10;
                        }
                    } else if (v.getTag().equals("Login")) {
                        // For "Login" while binding: the binding flag is cleared, then 2 if no
                        // callback was pending, else 27 or 10 depending on isNeedBindCallback.
                        // Outside binding the code is 5.
                        if (XDPlatform.isBinding) {
                            XDPlatform.isBinding = false;
                            if (!XDPlatform.isNeedCallback) {
                                XDPlatform.isNeedCallback = true;
                                exitType = 2;
                            } else {
                                if (XDPlatform.isNeedBindCallback) {
                                    exitType = 27;
                                } else {
                                    exitType = 10;
                                }
                            }
                        } else {
                            exitType = 5;
                        }
                        // 重置控制登录回调内多次回调的标识
                        XDPlatform.isNeedBindCallback = false;
                    } else if ("Register".equals(v.getTag())) {
                        // For "Register", the isNeedCallback check runs last and overrides the
                        // earlier choice with 2. While binding with isNeedCallback already true,
                        // exitType stays null and nothing is reported.
                        if (XDPlatform.isBinding) {
                            XDPlatform.isBinding = false;
                        } else {
                            exitType = 5;
                        }
                        if (!XDPlatform.isNeedCallback) {
                            XDPlatform.isNeedCallback = true;
                            exitType = 2;
                        }
                    }
                    // The dialog and its host activity close before the result is reported, so the
                    // listener runs with no SDK screen open.
                    dismiss();
                    finishContainerActivity();
                    if (exitType != null) {
                        XDCore.getInstance().getRetInfo().onResult(exitType, "");
                    }
                }
            }
        });
    }

    protected void finishContainerActivity() {
        // Finishes the XDViewActivity tracked by ActivityManager, whichever dialog calls it.
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }

    /**
     * Unlike registration, empty fields here only log and move focus to the first empty field; no
     * alert is shown.
     */
    protected void submitLogin(EditText account, EditText password) {
        if (account.getText().toString().length() <= 0) {
            Log.d("login", "用户名空");
            account.requestFocus();
        } else if (password.getText().toString().length() <= 0) {
            Log.d("login", "密码空");
            password.requestFocus();
        } else {
            Log.d("login", "开始登录");
            XDLoginService.loginWithUsername(account.getText().toString(), password.getText().toString());
        }
    }

    protected void submitTwoAuth(final TextView authCode) {
        final CharSequence code = authCode.getText();
        // Empty text raises an alert and sends no request.
        if (TextUtils.isEmpty(code)) {
            XDView.alert("请输入验证码");
        } else {
            XDLoginService.loginWithCode(code.toString(), new JsonHttpResponseHandler() {

                // Set in onSuccess and read in onFinish, so the field is cleared only after the
                // response has been handled.
                private boolean keep;

                @Override
                public void onSuccess(JSONObject json) {
                    if (json.has("error")) {
                        // keep becomes true only for an error response without needCaptcha whose
                        // message mentions the verification code (验证码); the input is then cleared
                        // for a retry.
                        if (!json.optBoolean("needCaptcha")) {
                            String errors = json.optString("error");
                            keep = errors != null && errors.contains("验证码");
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // On network failure the progress bar is dismissed and a toast is shown, and
                    // the entered code stays in the field.
                    XDPlatform.dismissProgressBar();
                    Toast.makeText(XDPlatform._context, "网络连接失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    if (keep) {
                        if (authCode != null) {
                            authCode.setText(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks run in order and stop at the first failure, with an alert and focus on that field:
     * username, empty password, password shorter than 6, phone, then SMS code.
     */
    protected void submitRegister(EditText userEditText, EditText passwordEditText, EditText nickEditText,EditText phoneEditText, EditText identifyEditText) {
        if (userEditText.getText().length() <= 0) {
            Log.d("register", "用户名空");
            XDView.alert("用户名不能为空");
            userEditText.requestFocus();
        } else if (passwordEditText.getText().length() <= 0) {
            Log.d("register", "密码空");
            XDView.alert("密码不能为空");
            passwordEditText.requestFocus();
        } else if(passwordEditText.getText().length()<6)
        {
            Log.d("register", "至少6位");
            XDView.alert("密码至少6位");
            passwordEditText.requestFocus();
        }else if(phoneEditText.getText().length() <= 0)
        {
            Log.d("register", "电话号码空");
            XDView.alert("请输入手机号码");
            phoneEditText.requestFocus();}
        else {
            if(identifyEditText.getText().length() <= 0) {
                XDView.alert("请输入短信验证码");
                identifyEditText.requestFocus();
            }
            else{
            Log.d("register", "开始注册");
            String nick = nickEditText.getText().toString();

            if(nick.length() <=0){
                // An empty nickname falls back to the field's hint text.
                nick = nickEditText.getHint().toString();
            }
            XDLoginService.register(userEditText.getText().toString(), passwordEditText.getText().toString(), nick, phoneEditText.getText().toString(), identifyEditText.getText().toString());
        }}
    }

    /**
     * Order matters: emptiness of all three fields is checked before length, and the match check
     * comes last. For example, "abc" against "abc" still fails on the 6-character rule.
     */
    protected void submitRegister(EditText userEditText, EditText passwordEditText, EditText confirmPasswordEditText) {

        if (userEditText.getText().toString().length() <= 0) {
            Log.d("register", "用户名空");
            XDView.alert("用户名不能为空");
            userEditText.requestFocus();
        } else if (passwordEditText.getText().toString().length() <= 0) {
            Log.d("register", "密码空");
            XDView.alert("密码不能为空");
            passwordEditText.requestFocus();
        } else if (confirmPasswordEditText.getText().toString().length() <= 0) {
            Log.d("register", "确认密码空");
            XDView.alert("确认密码不能为空");
            confirmPasswordEditText.requestFocus();
        } else if (passwordEditText.getText().toString().length() < 6) {
            Log.d("register", "至少6位");
            XDView.alert("密码至少6位");
            passwordEditText.requestFocus();
        } else if (!confirmPasswordEditText.getText().toString().contentEquals(passwordEditText.getText().toString())) {
            Log.d("register", "确认密码不相同");
            XDView.alert("确认密码不相同");
            confirmPasswordEditText.requestFocus();
        } else {
            Log.d("register", "开始注册");
            XDLoginService.register(userEditText.getText().toString(), passwordEditText.getText().toString(),confirmPasswordEditText.getText().toString());
        }
    }

    /**
     * Static close that needs no instance: the platform closes its root dialog and the host
     * activity is finished.
     */
    public static void close() {
        XDPlatform.getInstance().closeRootDialog();
        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // animStack can be null if dismiss runs before goonInit has set it, hence the check;
        // clearing it resets the push depth for the next show.
        if (animStack != null) {
            animStack.clear();
        }
    }

    public static void alert(CharSequence message) {
        // The cast picks the listener overload and avoids ambiguity with the Context overload.
        alert(message, (View.OnClickListener) null);
    }

    public static void alert(Context context, CharSequence message) {
        alert(context, message, null);
    }

    public static void alert(Context context, CharSequence message, View.OnClickListener onClickListener) {
        // message is cast to String, so a CharSequence that is not a String throws
        // ClassCastException; the button is labelled "确定".
        XDAlert.alert(context, (String) message, "确定", onClickListener);
    }

    public static void alert(CharSequence message, View.OnClickListener onClickListener) {
        // Alerts without a context attach to ActivityManager's current activity.
        Context context = ActivityManager.getInstance().currentActivity();
        XDAlert.alert(context, (String) message, "确定", onClickListener);
    }

    public static void alert(CharSequence message, boolean isCancle, View.OnClickListener onClickListener) {
        Context context = ActivityManager.getInstance().currentActivity();
        XDAlert.alert(context, (String) message, "确定", onClickListener, isCancle);
    }

    public static void alert(CharSequence message, CharSequence left, View.OnClickListener onLeftClick,
                             View.OnClickListener onRightClick, String right, String cancel) {
        Context context = ActivityManager.getInstance().currentActivity();
        alert(context, message, left, onLeftClick, onRightClick, right, cancel);
    }

    public static void alert(Context context, CharSequence message, CharSequence left, View.OnClickListener onLeftClick,
                             View.OnClickListener onRightClick, String right, String cancel) {
        // Passes right as the first button label and cancel as the second, and false in the
        // position where the single-button overload passes isCancle.
        XDAlert.alert(context, (String) message, right, cancel, onLeftClick, onRightClick, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a touch-down outside the focused EditText, the keyboard is hidden and, if that
        // worked, the touch is consumed so it does not reach the view under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();    // return focus view
            if (XDView.isShouldHideInput(v, ev) && XDView.hideInputMethod(context_, v)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public static boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // The field's bounds come from its position in the window plus its size, and the test
            // is strict, so a touch exactly on an edge counts as outside.
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        } else {
            return false;
        }
    }

    public static Boolean hideInputMethod(Context context, View v) {

        // Returns whatever hideSoftInputFromWindow reports, which is false when the keyboard was
        // not shown, so dispatchTouchEvent then passes the touch on.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.hideSoftInputFromWindow(v.getWindowToken(), 0);     // hide soft input
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setUpWebView(String url) {
        // Expects the current content to contain the "web" layout's progress bar and WebView;
        // gotoAlipayQRcode sets that layout first.
        final ProgressBar progressBar = (ProgressBar) findViewById(Res.id("webview_progressbar"));
        WebView webView = (WebView) findViewById(Res.id("web"));

        WebSettings settings = webView.getSettings();
        Log.e("AliQRPay", url);
        if (XDCore.isEmulatorPay()) {
            // In emulator pay mode the WebView sends a desktop-style user agent string.
            settings.setUserAgentString("(Macintosh; Intel Mac OS X 10_9_5) Chrome/45.0.2454.93");
        }

        webView.setWebViewClient(new WebViewClient() {
            // Starts false for each WebView client. It is set once any Alipay page is navigated to
            // and cleared on return to the vendor pay page.
            private boolean isPaidflag = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Web", "Processing webview url click..." + url);
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) {
                    isPaidflag = true;
                }
                // After the OAuth callback, the WebView's cookies are copied into a persistent
                // store, installed on the HTTP client, and the user is re-checked.
                if (url.contains("/m/oauth_callback")) {
                    PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookieString = cookieManager.getCookie("http://www.xd.com/");
                    String[] cookies = cookieString == null ? new String[0] : cookieString.split(";");
                    for (String cookie : cookies) {
                        // 值里可以有等号，也可以为空
                        String[] nameAndValue = cookie.trim().split("=", 2);
                        BasicClientCookie c = new BasicClientCookie(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
                        c.setVersion(0);
                        c.setDomain(".vendor.example");
                        c.setPath("/");
                        cookieStore.addCookie(c);
                    }
                    XDHTTPService.initialize_client().setCookieStore(cookieStore);
                    XDPlatform.getInstance().checkUser();
                } else if (isPaidflag) {
                    // Back on the vendor pay host after Alipay counts as success: the dialog
                    // closes, a toast is shown and result code 17 is reported; any other URL just
                    // loads.
                    if (url.matches("^(http|https)://.*\\.gamevendor\\.example/.*")) {
                        isPaidflag = false;
                        dismiss();
                        Toast.makeText(context_, "支付成功", Toast.LENGTH_SHORT).show();
                        XDCore.getInstance().getRetInfo().onResult(17, "");
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    view.loadUrl(url);
                }

                // Always true, so the WebView never navigates by itself; every URL that should
                // open is loaded explicitly above.
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.d("Web", "doUpdateVisitedHistory: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setInitialScale(57);
                // On Alipay mobile pages, injected script scrolls to the element with id
                // "content".
                if (url.matches("^(http|https)://.*\\.alipay\\.com/.*")) { // alipay mobile
                    view.loadUrl("javascript:window.scrollTo(0,document.getElementById(\"content\").offsetTop)");
                }
                Log.d("Web", "Finished loading URL: " + url);
                // Same cookie hand-off as the OAuth callback in shouldOverrideUrlLoading, but
                // triggered when the WeChat callback page finishes loading rather than on link
                // click.
                if (url.contains("oauth/weixin_callback")) {
                    PersistentCookieStore cookieStore = new PersistentCookieStore(XDPlatform._context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookieString = cookieManager.getCookie("http://www.xd.com/");
                    String[] cookies = cookieString == null ? new String[0] : cookieString.split(";");
                    for (String cookie : cookies) {
                        // 值里可以有等号，也可以为空
                        String[] nameAndValue = cookie.trim().split("=", 2);
                        BasicClientCookie c = new BasicClientCookie(nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "");
                        c.setVersion(0);
                        c.setDomain(".vendor.example");
                        c.setPath("/");
                        cookieStore.addCookie(c);
                    }
                    XDHTTPService.initialize_client().setCookieStore(cookieStore);
                    XDPlatform.getInstance().checkUser();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.d("Web", "Error: " + description);
            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is hidden at 100 and shown again as soon as a new load reports less than
                // that.
                if (progressBar != null) {
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() == View.GONE)
                            progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(progress);
                    }
                }
                super.onProgressChanged(view, progress);
            }

        });

        //设置是否支持JavaScript
        settings.setJavaScriptEnabled(true);
        // Cache is off, so payment pages are always fetched fresh.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

//设置是否加载默认视图放大缩小.
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);

//设置是否自适应屏幕.
        settings.setLoadWithOverviewMode(true);
// wide the view port
        settings.setUseWideViewPort(true);

        // Third-party cookie acceptance per WebView exists only from API 21; older versions skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }


        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Settings and clients are set before loadUrl so they apply to the first page.
        webView.loadUrl(url);
    }

    public void paySuccess() {
        // Simple one-button alerts built on the dialog's own context; the button only dismisses
        // the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("充值成功！");
        builder.setTitle("恭喜您");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void payFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context_);
        builder.setMessage("充值失败，请重试");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void gotoAlipayQRcode(String params) {
        String url = XDLoginService.getAutoLoginUrlWithRedirect("https://www.gamevendor.example/orders/pay/");
        Log.d("AliQR CODE", url);
        // The layout must be set first, because setUpAlipayBackButton and setUpWebView look up its
        // back button and WebView. params is appended directly to the redirect URL.
        setView(Res.layout("web"));//加载web布局
        setUpAlipayBackButton();
        setUpWebView(url + params);
    }

    public static int dip2px(Integer px) {

        // Uses the platform context's density, then halves the rounded result. With density 3.0
        // and px 100: (300+0.5)/2=150.25, so 150.
        final float scale = XDPlatform._context.getResources().getDisplayMetrics().density;

        return (int) (((px * scale) + 0.5f) / 2);

    }

    private static DisplayMetrics setScreenSize(DisplayMetrics dm) {
        // Swaps only in landscape and only when width is smaller: 1080×1920 becomes 1920×1080, and
        // a portrait platform keeps the metrics as given.
        if (XDPlatform.getLandscape()) {
            if (dm.widthPixels < dm.heightPixels) {
                int temp = dm.widthPixels;
                dm.widthPixels = dm.heightPixels;
                dm.heightPixels = temp;
            }
        }
        return dm;
    }

    /**
     * Empty override, so the back key does nothing while this dialog has focus.
     */
    @Override
    public void onBackPressed() {
        //屏蔽返回键
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // The immersive flags need API 19; older devices leave the window unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

}
