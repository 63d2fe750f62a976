package com.xd.ads.common.utils;

import android.util.Log;

public class AdsLog {
    private static final String TAG = "XDAdSdk";

    // 由 XDAdSdk.setIsDebug 设置, 关闭时不输出 debug 日志;
    public static boolean isDebug = false;

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
