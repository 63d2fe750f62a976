// Stand-in for the Sina Weibo 4.x SDK (not served): sharing hands the text to the Weibo app.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = WbSdk.getAuthInfo() != null;
        return registered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean onlyClient) {
        if (!registered || message.textObject == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WbSdk.WEIBO_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, message.textObject.title);
        intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
        intent.putExtra("appKey", WbSdk.getAuthInfo().appKey);
        activity.startActivity(intent);
    }
}
