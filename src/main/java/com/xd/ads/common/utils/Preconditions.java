/*
 * Runtime guards: checkNotNull throws NullPointerException with the caller's message. The two
 * manifest checks look up a class name in the app's own package through PackageManager and throw
 * IllegalStateException when the component isn't declared.
 */
package com.xd.ads.common.utils;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class Preconditions {

    public static void checkNotNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Only silences Android lint's WrongConstant check on the flag passed to getActivityInfo.
     */
    @SuppressLint("WrongConstant")
    public static void checkManifestActivity(Context context, String name) {
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo activityInfo = null;
        if (packageManager != null) {
            // The package comes from context, and name is taken as the class name within that
            // package.
            ComponentName componentName = new ComponentName(context, name);
            try {
                // NameNotFoundException means the activity is not declared; it is swallowed so
                // activityInfo stays null.
                activityInfo = packageManager.getActivityInfo(componentName,
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                // Assume we can not find this activity.
            }

        }
        // Also reached when getPackageManager returns null, which is treated the same as an
        // undeclared component.
        if (activityInfo == null) {
            throw new IllegalStateException(
                    name + " is not declared in the AndroidManifest.xml.");
        }
    }

    @SuppressLint("WrongConstant")
    public static void checkManifestService(Context context, String name) {
        PackageManager packageManager = context.getPackageManager();
        ServiceInfo serviceInfo = null;
        if (packageManager != null) {
            ComponentName componentName = new ComponentName(context, name);
            try {
                // Same lookup as checkManifestActivity, but against declared services.
                serviceInfo = packageManager.getServiceInfo(componentName,
                        PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException e) {
                // Assume we can not find this service.
            }

        }

        if (serviceInfo == null) {
            throw new IllegalStateException(
                    name + " is not declared in the AndroidManifest.xml.");
        }
    }


}
