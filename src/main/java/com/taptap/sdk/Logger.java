package com.taptap.sdk;

import android.util.Log;

public class Logger {
    private static final String TAG = "TapTapSdk";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
