// Stand-in for Unity's UnityPlayer: Unity is not rebuilt here. It holds only what the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity would hand the message to the named GameObject; here each one is logged on one line.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
