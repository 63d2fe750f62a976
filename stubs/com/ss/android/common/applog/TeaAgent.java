// Stand-in for ByteDance's TeaAgent (Toutiao ads app log, com.ss.android.common.applog; not served):
// records each call it is given in `calls`, nothing more.
package com.ss.android.common.applog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeaAgent {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void setDebug(boolean debug) {
        calls.add("setDebug " + debug);
    }

    public static void init(TeaConfig config) {
        calls.add("init " + config.appName + " " + config.channel + " " + config.aid);
    }

    public static void onResume(Context context) {
        calls.add("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        calls.add("onPause " + context.getClass().getSimpleName());
    }

    public static void setUserUniqueID(String id) {
        calls.add("setUserUniqueID " + id);
    }
}
