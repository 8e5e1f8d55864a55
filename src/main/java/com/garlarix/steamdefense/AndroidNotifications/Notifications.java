/*
 * Schedules a local notification for a wall-clock time and shows it when the alarm fires.
 * sendNotification packs the time, subject and message into a broadcast intent aimed at this
 * receiver and registers it with AlarmManager. onReceive reads those extras back and posts the
 * notification, which opens the Unity activity when tapped.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Notifications extends BroadcastReceiver {
    private static final String TAG = "Notifications";

    public static void initialize() {
        Log.d(TAG, "Init");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Running in ui thread...");
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Log.d(TAG, "this is never called");
                        return null;
                    }
                };
            }
        });
    }

    /**
     * time is in milliseconds since the epoch, as RTC_WAKEUP expects, and onReceive also uses it
     * as the shown timestamp.
     */
    public static void sendNotification(long time, String subject, String message)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, Notifications.class);
        intent.putExtra("NotifyWhen", time);
        intent.putExtra("NotifySubject", subject);
        intent.putExtra("NotifyMessage",message);

        AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with the same target makes every call match one PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras. So scheduling for T1 and then for T2 leaves
        // only the T2 alarm, carrying the second subject and message.
        PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!= null)
        {
            Bundle bundle = intent.getExtras();
            // getLong yields 0 if NotifyWhen is absent.
            long when = bundle.getLong("NotifyWhen");

            String subject = bundle.getString("NotifySubject");
            String message = bundle.getString("NotifyMessage");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(subject)
                    .setContentText(message)
                    .setWhen(when)
                    .setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, UnityPlayerActivity.class), 0);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Auto-cancel is added to the built notification's flags, so tapping it dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Id 0 replaces any notification this app is already showing under that id.
            notificationManager.notify(0, notification);
        }
    }
}
