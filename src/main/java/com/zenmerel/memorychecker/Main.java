/*
 * Returns this process's memory use to Unity callers as the sum of getTotalPss, in kilobytes, over
 * the MemoryInfo for the current pid. UnityPlayer.currentActivity must be set before the call.
 */
package com.zenmerel.memorychecker;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class Main {
    public static long getUsedMemorySize() {
        Activity context  = UnityPlayer.currentActivity;

        ActivityManager activityManager = (ActivityManager) context.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        int id = android.os.Process.myPid();

        int[] ids = new int[1];
        ids[0] = id;
        Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(ids);
        long size = 0;
        for(Debug.MemoryInfo info : memoryInfos) {
            size+=info.getTotalPss();
        }

        return size;
    }
}
