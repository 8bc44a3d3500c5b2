// Stand-in for Unity's player, the host that loads the plug-in: it holds the activity Unity runs
// in, and hands each message for the game on as one log line under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity calls that method; this only logs.
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
