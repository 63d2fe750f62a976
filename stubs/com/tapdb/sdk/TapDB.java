// Stand-in for TapDB's analytics SDK (com.tapdb.sdk.TapDB, the maker's, not served), reached by
// reflection from com.xd.sdklib.helper.TapDBUtil, ForumFragment and XDLive's HomeFragment. It keeps
// what it was told, for a test to read; nothing is sent anywhere.
package com.tapdb.sdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class TapDB {
    public static String appId;
    public static String channel;
    public static String gameVersion;
    public static String user;
    public static String name;
    public static String server;
    public static int level;
    /** the last event and its properties */
    public static String event;
    public static JSONObject eventProperties;
    /** true between onResume and onStop */
    public static boolean resumed;

    public static void init(Context context, String appId, String channel, String gameVersion) {
        TapDB.appId = appId;
        TapDB.channel = channel;
        TapDB.gameVersion = gameVersion;
    }

    public static void setUser(String userId) {
        user = userId;
    }

    public static void setName(String name) {
        TapDB.name = name;
    }

    public static void setLevel(int level) {
        TapDB.level = level;
    }

    public static void setServer(String server) {
        TapDB.server = server;
    }

    public static void onEvent(String event, JSONObject properties) {
        TapDB.event = event;
        eventProperties = properties;
    }

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onStop(Activity activity) {
        resumed = false;
    }
}
