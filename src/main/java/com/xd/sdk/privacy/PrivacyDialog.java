/*
 * Shows the privacy agreement in a WebView inside an XDDialog, closed by a single confirm button.
 * openPrivacyDialog shows it only when a user is signed in and both the privacy URL and the user's
 * token exist. Before showing, it stores XDCore's current privacy URL time for that token through
 * PrivacyItemUtil. onCreate first adjusts the dialog's base views for orientation and height, then
 * sets the privacy layout and loads XDCore.getPrivacyUrl() into the WebView.
 */
package com.xd.sdk.privacy;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.xd.sdk.ui.Res;
import com.xd.sdk.ui.XDDialog;
import com.xd.sdklib.helper.PrivacyItemUtil;
import com.xd.sdklib.helper.XDUser;
import com.xd.xdsdk.XDCore;

/**
 * 用户隐私协议弹窗
 */
public class PrivacyDialog extends XDDialog {

    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById("header").setVisibility(View.GONE);//不显示标题栏

        // 竖屏不显示图片
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById("logo").setVisibility(View.GONE);
            View container = findViewById("container");
            ViewGroup.MarginLayoutParams lpC = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
            // The negative top margin pulls the container up into the space left by the hidden
            // logo; applyDimension converts dp to pixels, so -15dp at density 2.0 gives -30 px.
            lpC.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    -15, getContext().getResources().getDisplayMetrics());
            container.setLayoutParams(lpC);
        }

        View root = findViewById("root");
        ViewGroup.LayoutParams lpR = root.getLayoutParams();
        // The root is fixed at 420dp in both orientations; at density 3.0 that is 1260 px, and the
        // int cast truncates any fraction.
        lpR.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                420, getContext().getResources().getDisplayMetrics());
        root.setLayoutParams(lpR);


        setContentView(Res.layout(getContext(), "dialog_privacy"));
        // The button and WebView are looked up only after setContentView, which supplies them.
        Button bt_privacy_ok = (Button) findViewById("bt_privacy_ok");
        WebView wv_privacy = (WebView) findViewById("wv_privacy");
        bt_privacy_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming only dismisses; the privacy time was already stored in
                // openPrivacyDialog before show.
                dismiss();
            }
        });
        wv_privacy.getSettings().setJavaScriptEnabled(true);
        // 加载需要显示的网页
        wv_privacy.loadUrl(XDCore.getPrivacyUrl());
    }

    /**
     * Returns silently when there is no user, no privacy URL or no token. The stored time for this
     * token is written only when it differs from XDCore's, but the dialog is shown whenever the
     * checks pass, so the comparison only skips a redundant write.
     */
    public static void openPrivacyDialog(Context context) {
        if (XDUser.getUser() != null) {
            String accessToken = XDUser.getUser().getToken();

            if (XDCore.getPrivacyUrl() == null
                    || accessToken == null) {
                return;
            }
            long privacyTime = PrivacyItemUtil.getPrivacyTime(context, accessToken);
            if (privacyTime != XDCore.getPrivacyUrlTime()) {
                PrivacyItemUtil.updatePrivacyTime(context, accessToken, XDCore.getPrivacyUrlTime());
            }
            new PrivacyDialog(context).show();
        }
    }

}
