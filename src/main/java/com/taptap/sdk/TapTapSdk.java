package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class TapTapSdk {
    private static Context context;
    private static String clientId;

    public static void sdkInitialize(Context context, String clientId) {
        TapTapSdk.context = context;
        TapTapSdk.clientId = clientId;
        AccessToken.load();
        Profile.load();
    }

    public static String getClientId() {
        return clientId;
    }

    public static Context getContext() {
        return context;
    }

    public static void openTapTapForum(Activity activity, String appId) {
        openTapTapForum(activity, appId, null);
    }

    public static void openTapTapForum(Activity activity, String appId, String uri) {
        Intent intent = new Intent(activity, TapTapActivity.class);
        intent.putExtra(TapTapActivity.EXTRA_PAGE, TapTapActivity.PAGE_FORUM);
        intent.putExtra("app_id", appId);
        intent.putExtra("uri", uri);
        activity.startActivity(intent);
    }

    public static void openAppBoard(Activity activity, String appId) {
        Intent intent = new Intent(activity, TapTapActivity.class);
        intent.putExtra(TapTapActivity.EXTRA_PAGE, TapTapActivity.PAGE_BOARD);
        intent.putExtra("app_id", appId);
        activity.startActivity(intent);
    }
}
