package com.xd.sdk.ui;

import android.content.Context;

import com.xd.sdk.ActivityManager;

/**
 * 按名字取资源id，不传Context时用当前activity
 */
public class Res {

    public static int layout(String name) {
        return layout(context(), name);
    }

    public static int id(String name) {
        return id(context(), name);
    }

    public static int drawable(String name) {
        return drawable(context(), name);
    }

    public static int style(String name) {
        return get(context(), name, "style");
    }

    public static int anim(String name) {
        return get(context(), name, "anim");
    }

    public static int layout(Context context, String name) {
        return get(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return get(context, name, "id");
    }

    public static int drawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    private static Context context() {
        return ActivityManager.getInstance().currentActivity();
    }

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
