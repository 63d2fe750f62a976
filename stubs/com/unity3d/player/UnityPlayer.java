// Stand-in for the Unity engine's UnityPlayer (not served): the game's current activity,
// and messages to the game's C# scripts, which are written to the log (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
