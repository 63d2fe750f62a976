// Stand-in for Tencent TP's TssSdkRuntime (not served): the running app's package name.
package com.tencent.tp;

import com.unity3d.player.UnityPlayer;

public class TssSdkRuntime {
    public static String getPackageName() {
        return UnityPlayer.currentActivity == null ? null : UnityPlayer.currentActivity.getPackageName();
    }
}
