/*
 * Hosts an XDView panel in its own activity and picks the screen from an integer "action" extra.
 * The static launchers either reuse a running instance found through ActivityManager or start a
 * new one carrying extras. onCreate reads those extras, checks login state through XDUser and
 * shows the matching screen, finishing at once if nothing ends up showing. Activity results are
 * passed on to XDPlatform, and on destroy the view is dismissed and the activity is removed from
 * ActivityManager.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.xd.sdk.ActivityManager;
import com.xd.sdk.ui.BaseActivity;
import com.xd.xdsdk.XDPlatform;

public class XDViewActivity extends BaseActivity {

    public static final String TAG = "XDViewActivity";

    private XDView xdView;

    private Context mContext;

    /**
     * Values stored under the "action" extra; a missing extra reads as -1, falls to default, shows
     * nothing and so finishes the activity.
     */
    public static final int SHOW_LOGIN = 0;
    public static final int OPEN_USERCENTER = 1;
    public static final int SHOW_TWOAUTH = 2;
    public static final int SHOW_BIND = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here is what lets showTwoAuth and showBind find this instance with
        // fetchActivity instead of starting a second one.
        ActivityManager.getInstance().addActivity(this);

        mContext = this;

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The window size from XDView is treated as dp and converted to pixels for the window
        // attributes.
        layoutParams.height = DensityUtil.dp2px(mContext,
                XDView.getXDWindowSize().heightPixels);
        layoutParams.width = DensityUtil.dp2px(mContext,
                XDView.getXDWindowSize().widthPixels);

        xdView = new XDView(this,
                XDPlatform.getLandscape());
        xdView.setContainerActivity(this);

        int action = getIntent().getIntExtra("action", -1);
        switch (action) {
            case SHOW_LOGIN:
                boolean isUpgrade = getIntent().getBooleanExtra("isUpgrade", false);
                // isUpgrade forces the login screen even for a logged-in user; without it login is
                // shown only when nobody is logged in.
                if (isUpgrade) {
                    // 直接弹窗登录
                    xdView.showLogin();
                } else if (!XDUser.hasLoggedin()) {
                    xdView.showLogin();
                }
                break;
            case OPEN_USERCENTER:
                if (XDUser.hasLoggedin()) {
                    xdView.showUserCenter();
                }
                break;
            case SHOW_TWOAUTH:
                // Two-factor verification is shown only before login; the four strings come from
                // the extras put by showTwoAuth.
                if (!XDUser.hasLoggedin()) {
                    String uid = getIntent().getStringExtra("uid");
                    String phoneNumber = getIntent().getStringExtra("phoneNumber");
                    String username = getIntent().getStringExtra("username");
                    String password = getIntent().getStringExtra("password");
                    xdView.showTwoAuth(uid, phoneNumber, username, password);
                }
                break;
            case SHOW_BIND:
                // Binding is offered only to a logged-in guest; the null check on getUser keeps
                // isGuester from being called on null. show_bind defaults to true if the extra is
                // absent.
                if (XDUser.hasLoggedin() && XDUser.getUser() != null && XDUser.getUser().isGuester()) {
                    boolean show_bind = getIntent().getBooleanExtra("show_bind", true);
                    xdView.showBind(show_bind);
                }
                break;
            default:
                break;
        }
        // 没有可显示的界面时关闭，免得留下空白且不能返回的窗口
        if (!xdView.isShowing()) {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        XDPlatform.thirdAuthTimeout();
    }


    @Override
    protected void onDestroy() {
        xdView.dismiss();
        mContext = null;
        super.onDestroy();

        ActivityManager.getInstance().finishActivity(XDViewActivity.class);
        // After teardown, XDPlatform receives a fixed request code 10, result code 0 and no data.
        XDPlatform.onActivityResultData(10, 0, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to XDPlatform before the base class sees them.
        XDPlatform.onActivityResultData(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The empty body swallows the back key, so the panel cannot be closed this way.
     */
    @Override
    public void onBackPressed() {

    }

    private XDView getXdView() {
        return xdView;
    }

    public static void showLogin(Context context) {

        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", SHOW_LOGIN);
        context.startActivity(intent);
    }

    public static void openUserCenter(Context context) {
        Intent intent = new Intent(context, XDViewActivity.class);
        intent.putExtra("action", OPEN_USERCENTER);
        context.startActivity(intent);
    }

    /*
     * 显示二次验证
     */
    public static void showTwoAuth(Context context, String uid, String phoneNumber, String username, String password) {
        // A live instance has its view updated in place, skipping the login check that onCreate
        // applies; otherwise a new activity is started with the extras read by the SHOW_TWOAUTH
        // branch.
        XDViewActivity xdViewActivity =
                (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (xdViewActivity != null) {
            xdViewActivity.getXdView().showTwoAuth(uid, phoneNumber, username, password);
        } else {
            Intent intent = new Intent(context, XDViewActivity.class);
            intent.putExtra("action", SHOW_TWOAUTH);
            intent.putExtra("uid", uid);
            intent.putExtra("phoneNumber", phoneNumber);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            context.startActivity(intent);
        }
    }

    /*
     * 是否显示绑定账号的按钮
     * true显示绑定账号的按钮
     * false不显示绑定账号的按钮
     */
    public static void showBind(Context context, boolean show_bind) {
        // As with showTwoAuth, a live instance is updated directly without the guest check;
        // otherwise the SHOW_BIND branch of onCreate applies it.
        XDViewActivity xdViewActivity =
                (XDViewActivity) ActivityManager.getInstance().fetchActivity(XDViewActivity.class);
        if (xdViewActivity != null) {
            xdViewActivity.getXdView().showBind(show_bind);
        } else {
            Intent intent = new Intent(context, XDViewActivity.class);
            intent.putExtra("action", SHOW_BIND);
            intent.putExtra("show_bind", show_bind);
            context.startActivity(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void hideNavigationBar() {
        // The immersive flags are applied only on KitKat or newer; on older versions the method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
    }

}
