/*
 * Gives Unity an advertising identifier, a persistent per-install UUID and an immediate local
 * notification. getAdvertisingId asks Google Play services for the ad id and falls back to the
 * device's ANDROID_ID, returning null when neither is usable. retrieveUUID creates the UUID once,
 * stores it in the default shared preferences and sends it to the FCMBridge GameObject. Every
 * method uses UnityPlayer.currentActivity as its context.
 */
package com.garlarix.fcmclient;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class FCMManager {
    public static final String TAG = "FCMManager";
    private static final String[] TOPICS = {"global"};

    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Blocks while it queries Play services. Any exception, including the IllegalStateException
     * thrown when this is called on the main thread, switches to the ANDROID_ID fallback.
     */
    public static String getAdvertisingId() {
        String adId = null;
        try
        {
            // Task is must not run on the UI thread
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
            Log.i(TAG, "Android retrieved ad id: " + adInfo.getId());
            adId = adInfo.getId();
        } catch (Exception ex)
        {
            Log.i(TAG, "Could not retrieve AdID: " + ex.getClass() + " : " + ex.getMessage());
            adId = getAndroidId();
        }
        return adId;
    }

    /**
     * Returns null instead of the secure setting when the setting is absent or equals the single
     * value checked below.
     */
    private static String getAndroidId() {
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID );
        // bogus ANDROID_ID
        if (androidId == null || androidId.equals("9774d56d682e549c"))
        {
            return null;
        }
        return androidId;
    }

    /**
     * Reads the random UUID stored under the key generated-uuid, creating it on first use. Because
     * commit writes synchronously, later calls on the same install get the same value. The value
     * goes to the RegisterAdvertisingId method of FCMBridge and is not returned.
     */
    public static void retrieveUUID(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String uuid = pref.getString("generated-uuid", null);
        if(uuid == null){
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("generated-uuid", uuid);
            editor.commit();
        }


        UnityPlayer.UnitySendMessage("FCMBridge", "RegisterAdvertisingId", uuid);
    }

    /**
     * Posts a notification at once; tapping it reopens the Unity activity and dismisses the
     * notification.
     */
    public static void sendNotification(String title, String message) {
        Log.i(TAG, "Send notification: " + message);

        Context context = getActivity();

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, UnityPlayerActivity.class), 0);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Looks up the launcher drawable by name at runtime; getIdentifier returns 0 if no
        // drawable named app_icon exists.
        int appIconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        // True on API 21 and above, where the transparent small icon below is used instead of the
        // app icon.
        boolean alphaRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIconId))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(notificationSound)
                        .setContentIntent(contentIntent);

        if (!alphaRequired)
        {
            // Lollipop requires alpha channel for small icons.
            // Failure to provide it will result with white circle.
            mBuilder.setSmallIcon(appIconId);
        } else {
            // For now we disregard it entirely.
            mBuilder.setSmallIcon(android.R.color.transparent);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0 means each call replaces the previous notification, including one posted by
        // Notifications, which also uses id 0.
        mNotificationManager.notify(0, mBuilder.build());
        Log.i(TAG, "Notification sent: " + message);
    }
}
