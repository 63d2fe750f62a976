package com.xd.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK打开的activity，默认是游戏的activity
 */
public class ActivityManager {

    private static final ActivityManager instance = new ActivityManager();

    private final List<Activity> activities = new ArrayList<>();
    private Activity defaultActivity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public synchronized void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    public synchronized void addActivity(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    // 关闭该类的所有activity
    public synchronized void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass() == cls) {
                activities.remove(activity);
                if (isOpen(activity)) {
                    activity.finish();
                }
            }
        }
    }

    public synchronized Activity fetchActivity(Class<?> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity.getClass() == cls && isOpen(activity)) {
                return activity;
            }
        }
        return null;
    }

    // 最上层的activity，没有时用游戏的
    public synchronized Activity currentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (isOpen(activity)) {
                return activity;
            }
        }
        return defaultActivity;
    }

    private static boolean isOpen(Activity activity) {
        return !activity.isFinishing() && !activity.isDestroyed();
    }
}
