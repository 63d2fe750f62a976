/*
 * Shows the login chooser as a dimmed, scaled, dialog-sized activity and starts whichever sign-in
 * flow the player taps. onCreate reads the landscape flag, corrects the screen size to match it,
 * sizes the window from the SDK window size, and then calls showLogin. showLogin resolves the
 * ordered login entries, fills up to five image buttons and tags each button with its Entry, so
 * that one shared listener can send taps to processLogin. processLogin opens a native app flow, a
 * web page, the guest check or the separate login view. Closing by the close button or by back
 * reports code 5 through the SDK result callback.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.xd.sdk.ActivityManager;
import com.xd.sdk.LoginEntries.Entry;
import com.xd.sdk.LoginEntries.LoginEntriesUtils;
import com.xd.sdk.ui.BaseActivity;
import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDAlert;
import com.xd.sdklib.helper.api.QQAPIHelper;
import com.xd.sdklib.helper.api.TapTapAPIHelper;
import com.xd.sdklib.helper.api.WXAPIHelper;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class XDStartView extends BaseActivity {
    public static final String TAG = XDStartView.class.getSimpleName();

    protected LayoutInflater mInflater;
    protected LinearLayout layout_start;
    protected DisplayMetrics screenSize;
    protected float scale;
    /**
     * Static, so every instance shares it; onCreate refreshes it from XDPlatform before
     * setScreenSize and showLogin read it.
     */
    protected static Boolean isLandscape = false;
    private Context mContext;
    /**
     * 记录最近5次点击的时间，用于触发隐藏功能
     */
    private static long[] mHints = new long[5];

    /**
     * processLogin compares the configured WeChat app id with this value; when they are equal,
     * WeChat login is handed to XDPlatform.loginWithWX instead of showWXLogin.
     */
    public static String generalWxAppId = "WX_APP_ID_PLACEHOLDER";

    public XDStartView(){ }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering with ActivityManager is what lets close() and onDestroy finish this activity
        // by its class.
        ActivityManager.getInstance().addActivity(this);
        mContext = this;

        // Must be set before setScreenSize, which swaps width and height based on it.
        isLandscape = XDPlatform.getLandscape();
        DisplayMetrics dm = getDisplayMetrics(mContext);
        screenSize = setScreenSize(dm);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The SDK window size is treated as dp and converted to pixels, so the window has the same
        // physical size on every density.
        params.height = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().heightPixels);
        params.width = DensityUtil.dp2px(mContext, XDView.getXDWindowSize().widthPixels);
        params.alpha = 1.0f;
        params.dimAmount = 0.3f;//设置背景遮罩
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);//设置遮罩起作用

        showLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 得到屏幕的宽高
     * @param context
     * @return
     */
    protected DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        // Fills a new DisplayMetrics from the default display of this activity's window manager;
        // the caller owns the returned object.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * 通过横竖屏的设置和屏幕实际的宽高，算出一个实际的屏幕宽高
     * @param dm
     * @return
     */
    private DisplayMetrics setScreenSize(DisplayMetrics dm) {
        // Only the landscape case is corrected: a reported 1080x1920 becomes 1920x1080, while a
        // portrait flag leaves the metrics unchanged even when width is larger. The same object is
        // changed in place and returned.
        if (isLandscape && dm.widthPixels < dm.heightPixels) {
            int temp = dm.widthPixels;
            dm.widthPixels = dm.heightPixels;
            dm.heightPixels = temp;
        }

        return dm;
    }

    public void close() {
        try {
            // Finishes through ActivityManager by class rather than calling finish(); any
            // exception is printed and swallowed.
            ActivityManager.getInstance().finishActivity(XDStartView.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示登陆界面
     */
    protected void showLogin() {
        setContentView(Res.layout("xdsdk_login"));
        // Cleared whenever the chooser is shown, because the QQ, WeChat and TapTap flows set it to
        // true.
        XDPlatform.isIn3rdActivity = false;

        float transformScale = XDView.getTransformScale();
        FrameLayout layout = (FrameLayout) this.findViewById(Res.id("root"));
        // When the scaled window is larger than the screen along the short axis, the pivot is
        // moved back by the overflow so the scaled content stays on screen. For example, if the
        // window height comes to 1200 px on a 1080 px screen, yTranslate is 120 and pivotY is 540
        // - 120 = 420. Without overflow, the default pivot (the view centre) is kept.
        if (isLandscape) {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) > screenSize.heightPixels) {
                float yTranslate = DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) - screenSize.heightPixels;

                layout.setPivotX(DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) / 2);
                layout.setPivotY(screenSize.heightPixels / 2 - yTranslate);
            }
        } else {
            if (DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) > screenSize.widthPixels) {
                float xTranslate = DensityUtil.dp2px(this, XDView.getXDWindowSize().widthPixels) - screenSize.widthPixels;

                layout.setPivotX(screenSize.widthPixels / 2 - xTranslate);
                layout.setPivotY(DensityUtil.dp2px(this, XDView.getXDWindowSize().heightPixels) / 2);
            }
        }
        // The scale is applied after the pivot is chosen, since scaleX and scaleY are taken about
        // the pivot.
        layout.setScaleX(transformScale);
        layout.setScaleY(transformScale);

        LoginEntriesUtils.Config config = new LoginEntriesUtils.Config();
        // TapTap is hidden unless the platform is set to use it; the other entries are hidden by
        // their own platform flags.
        config.hideTapTap = !XDPlatform.getInstance().isUseTapTap();
        config.hideWX = XDPlatform.getInstance().isHideWX();
        config.hideQQ = XDPlatform.getInstance().isHideQQ();
        config.hideApple = XDPlatform.getInstance().isHideApple();
        config.hideGuester = XDPlatform.getInstance().isHideGuester();
        config.loginEntriesSequence = XDPlatform.getInstance().getLoginEntries();

        // Apple is also hidden when no Apple client id is configured, matching the check that
        // processLogin makes before opening the Apple page.
        if (XDCore.getAppleClientId() == null || XDCore.getAppleClientId().length() == 0) {
            config.hideApple = true;
        }
        Entry[] resolvedLoginEntries = LoginEntriesUtils.resolveLoginEntriesSequence(config);

        View hintButton = findViewById(Res.id("hint_button"));
        // One listener serves both the hint button and the entry buttons; an entry button is
        // recognised only by an Entry stored as its tag.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == Res.id("hint_button")) {
                    onClickHintView();
                } else if (v.getTag() != null && v.getTag() instanceof Entry) {
                    processLogin((Entry) v.getTag());
                }
            }
        };

        // Five slots in layout order; resolved entries beyond the fifth get no button, because the
        // loop stops at the smaller length.
        int []loginBtnIds = new int[]{
                Res.id("login_entry_first"),
                Res.id("login_entry_second"),
                Res.id("login_entry_third"),
                Res.id("login_entry_fourth"),
                Res.id("login_entry_fifth")
        };
        int loginCenterBtnId = Res.id("login_entry_center");
        int loginBottomBtnId = Res.id("login_entry_bottom");

        // Entry buttons get the listener wrapped in XDClickProxy, while the hint button further
        // down gets the raw listener.
        XDClickProxy clickProxy = new XDClickProxy(listener);
        if (resolvedLoginEntries != null) {
            // A lone ZENLELIX entry skips the chooser: the login view is opened directly and this
            // activity closes with no transition animation.
            if (resolvedLoginEntries.length == 1 && resolvedLoginEntries[0] == Entry.ZENLELIX) {
                XDPlatform.getInstance().openLoginView();
                close();
                overridePendingTransition(0, 0);
            }
            else {
                for (int i = 0; i < Math.min(resolvedLoginEntries.length, loginBtnIds.length); i++) {
                    ImageButton entryButton = (ImageButton) findViewById(loginBtnIds[i]);
                    // With exactly three entries, the third goes to the bottom button instead of
                    // login_entry_third.
                    if (resolvedLoginEntries.length == 3 && i == 2) {
                        entryButton = (ImageButton) findViewById(Res.id(this, "login_entry_bottom"));
                    }
                    // With a single entry, it goes to the centre button.
                    if (resolvedLoginEntries.length == 1) {
                        entryButton = (ImageButton) findViewById(Res.id(this, "login_entry_center"));
                    }
                    switch (resolvedLoginEntries[i]) {
                    case WECHAT:
                        // Index below 2 selects the centre artwork and any later index the bottom
                        // artwork; with three entries, index 2 sits on the bottom button and gets
                        // bottom art.
                        entryButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_wechat" : "xdsdk_login_bottom_wechat"));
                        entryButton.setTag(Entry.WECHAT);
                        break;
                    case QQ:
                        entryButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_qq" : "xdsdk_login_bottom_qq"));
                        entryButton.setTag(Entry.QQ);
                        break;
                    case ZENLELIX:
                        entryButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_zenlelix" : "xdsdk_login_bottom_zenlelix"));
                        entryButton.setTag(Entry.ZENLELIX);
                        break;
                    case GUEST:
                        entryButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_guest" : "xdsdk_login_bottom_guest"));
                        entryButton.setTag(Entry.GUEST);
                        break;
                    case TAPTAP:
                        entryButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_taptap" : "xdsdk_login_bottom_taptap"));
                        entryButton.setTag(Entry.TAPTAP);
                        break;
                    case APPLE:
                        entryButton.setImageResource(Res.drawable(this, i < 2 ? "xdsdk_login_center_apple" : "login_apple"));
                        entryButton.setTag(Entry.APPLE);
                        break;
                    }
                    // Only buttons that received an entry are made visible; unused slots keep the
                    // visibility set in the layout.
                    entryButton.setVisibility(View.VISIBLE);
                    entryButton.setOnClickListener(clickProxy);
                }
            }
        }

        hintButton.setOnClickListener(listener);
        setUpCloseButton();
    }

    private void processLogin(Entry entry) {
        switch (entry) {
            case QQ:
                // Native QQ login needs the QQ client installed, the web option off and a
                // non-empty QQ app id; any other case opens the QQ web login page.
                if (QQAPIHelper.isQQClientAvailable(mContext) && !XDPlatform.getInstance().isUseQQWeb()
                        && !XDCore.getQqAppId().isEmpty()) {
                    showQQLogin();
                } else {
                    XDView.openWebView("https://www.sdk-vendor.example/oauth/sdk_qq_login", this);
                }
                break;
            case WECHAT:
                // Native WeChat login needs WeChat installed and the web option off. Otherwise the
                // web page is opened with the SDK app id as its client_id.
                if (WXAPIHelper.getWxApi().isWXAppInstalled() && !XDPlatform.getInstance().isUseWXWeb()) {
                    if (XDCore.getWXAppId().equals(generalWxAppId)) {
                        XDPlatform.getInstance().loginWithWX(this);
                    } else {
                        showWXLogin(this);
                    }
                } else {
                    // 未安装微信或要求使用web时走web登陆
                    XDView.openWebView("https://www.sdk-vendor.example/oauth/sdk_weixin_login?client_id=" + XDCore.getInstance().getAppId(), this);
                }
                break;
            case TAPTAP:
                showTapTapLogin(this);
                break;
            case GUEST:
                // Guest login is delegated entirely to XDPlatform.checkGuester.
                XDPlatform.checkGuester();
                break;
            case APPLE:
                if (XDCore.getAppleClientId() != null && XDCore.getAppleClientId().length() > 0) {
                    try {
                        // Builds the Apple authorize URL with each value URL-encoded; URLEncoder
                        // turns the spaces in "code id_token" and "name email" into '+'. The
                        // response comes back as a form post to the SDK callback.
                        XDView.openWebView("https://appleid.apple.com/auth/authorize?client_id=" + URLEncoder.encode(XDCore.getAppleClientId(), "utf-8") +"&redirect_uri=" + URLEncoder.encode("https://api.sdk-vendor.example/oauth/sdk_apple_callback", "utf-8") +"&response_type=" + URLEncoder.encode("code id_token", "utf-8") + "&response_mode=form_post&scope=" + URLEncoder.encode("name email", "utf-8"), this);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    XDAlert.alert(this, "invalid appleId");
                }
                break;
            case ZENLELIX:
                // The chooser closes first, without animation, and only then is the login view
                // opened.
                close();
                overridePendingTransition(0, 0);
                XDPlatform.getInstance().openLoginView();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity from ActivityManager, then reports request 10 with result 0 and no
        // data to XDPlatform on every destroy.
        ActivityManager.getInstance().finishActivity(XDStartView.class);
        XDPlatform.onActivityResultData(10, 0, null);
    }

    private void handleLegalAffairs() {
        View legalInfo = findViewById(Res.id("legal_info"));
        legalInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XDView.openWebView("https://www.sdk-vendor.example/privacy");
            }
        });
    }

    public void showWXLogin(Context context) {
        // The auth request asks for the user-info scope and carries a fixed state value.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";

        req.state = "xdcompt";
        // The send is delayed by 500 ms on a Handler bound to the calling thread's looper, and the
        // third-party flag is set only when the request is actually sent. The progress bar below
        // appears at once.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                WXAPIHelper.getWxApi().sendReq(req);
                XDPlatform.isIn3rdActivity = true;
            }
        }, 500);

        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
    }

    public void showTapTapLogin(Context context) {
        // The TapTap callback is registered anew on every attempt, before login starts.
        TapTapAPIHelper.INSTANCE.getLoginManager().registerCallback(TapTapAPIHelper.INSTANCE.getCallbackManager(), TapTapAPIHelper.INSTANCE.getCallback());
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        // Unlike the WeChat path, the flag is set immediately, and the login itself starts 500 ms
        // later with this activity as the host.
        XDPlatform.isIn3rdActivity = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TapTapAPIHelper.INSTANCE.getLoginManager().logInWithReadPermissions(XDStartView.this, "public_profile");
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to XDPlatform first, so third-party login results are forwarded before the
        // base activity handles them.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showQQLogin() {
        XDPlatform.showProgressBar(ActivityManager.getInstance().currentActivity(), "等待应用授权", false, false);
        XDPlatform.isIn3rdActivity = true;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // mContext is this activity (set in onCreate), which is why the cast to Activity
                // holds.
                QQAPIHelper.getQqApi().login((Activity) mContext, "get_user_info", QQAPIHelper.getLoginListener(), true);
            }
        }, 500);
    }

    protected void setUpCloseButton() {
        ImageButton closeBtn = (ImageButton) findViewById(Res.id("close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == Res.id("close")) {
                    // Closes without animation, then reports code 5 with an empty message through
                    // the XDCore result callback, the same code that back press sends.
                    close();
                    overridePendingTransition(0, 0);
                    int errorCode = 5;
                    XDCore.getInstance().getRetInfo().onResult(errorCode, "");
                }
            }
        });
    }


    /* 隐藏功能点击事件 */
    public void onClickHintView() {
        // src为要复制的源数组，从src的srcPos下标开始复制、复制length个元素到另一个数组dest中从destPos开始存储。
        // public static void arraycopy(Object src,int srcPos,Object dest,int destPos,int length)
        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
        // 记录本次点击的时间（赋值到最后一位）
        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
        // 判断最近5次点击是否在5秒内，如果是，就执行隐藏代码逻辑。
        // 如果大于规定时间则不做操作
        if (SystemClock.uptimeMillis() - mHints[0] <= 5000) {
            // For example, if the oldest of the five stored taps was at 1000 ms and this tap is at
            // 5800 ms, the gap is 4800 ≤ 5000 and the feature fires. A slot still at zero makes
            // the gap equal to the whole uptime, so fewer than five taps normally do not fire it.
            Log.e(TAG, "version");
            // Because the array is static and reset here, the next trigger needs five fresh taps,
            // even after the activity is recreated.
            mHints = new long[5];//重新初始化数组
            // 显示版本号
            TextView version = (TextView) this.findViewById(Res.id("version"));
            // The first trigger shows the SDK version while the text is INVISIBLE; once it is
            // visible, later triggers send diagnostics instead.
            if (version.getVisibility() == View.INVISIBLE) {
                version.setText(XDPlatform.getSDKVersion());
                version.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "sendUsageAndDiagnosticsInformation");
                // 版本号已显示时，发送使用和诊断信息
                XDPlatform.getInstance().sendUsageAndDiagnosticsInformation();
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from a third-party auth app, before the base
        // class resumes.
        XDPlatform.thirdAuthTimeout();
        super.onResume();
    }

    public void onBackPressed() {
        // The base class finishes the activity, then code 5 is reported just as the close button
        // does.
        super.onBackPressed();
        int errorCode = 5;
        XDCore.getInstance().getRetInfo().onResult(errorCode, "");
    }

    private static Handler handlerTimer = new Handler();

    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Dismisses the shared progress bar, printing any exception instead of throwing
                // it.
                XDPlatform.dismissProgressBar();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
