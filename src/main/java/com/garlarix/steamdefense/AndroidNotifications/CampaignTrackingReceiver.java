/*
 * Catches the Play Store install-referrer broadcast, keeps its referrer in a static field and
 * hands it to Unity's AnalyticsStartup object when checkReferrer is called.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final String TAG = "Unity";
    public static final String UnityObject = "AnalyticsStartup";
    /**
     * Shared between the receiver instance and checkReferrer; it stays null until a referrer
     * broadcast arrives in this process.
     */
    public static String referrer = null;
    public static void checkReferrer()
    {
        Log.e(TAG,"ref is " + referrer);
        // A missing referrer is sent as an empty string, so InstallReferrer receives a string
        // argument on every call.
        if(referrer!= null)
            UnityPlayer.UnitySendMessage(UnityObject, "InstallReferrer", referrer);
        else
            UnityPlayer.UnitySendMessage(UnityObject, "InstallReferrer", "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Bundle extras = intent.getExtras();
            Log.e(TAG,"ref: " + extras.getString("referrer"));
            referrer = extras.getString("referrer");
        }
    }
}
