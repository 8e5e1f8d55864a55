/*
 * Runs every plug-in entry point once, in the order the game's scripts call them, and prints each
 * result followed by whatever messages it sent to Unity. Where a call waits on the player, Android
 * or the Play Store, the method plays that part itself. It grants the permission dialog, sets an
 * ANDROID_ID, fires the scheduled alarm and sends the install-referrer broadcast. It idles the
 * main looper after each of these, so that work posted there has run before the output is printed.
 */
package com.garlarix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.garlarix.androidpermissions.PermissionManager;
import com.garlarix.fcmclient.FCMManager;
import com.garlarix.steamdefense.AndroidNotifications.CampaignTrackingReceiver;
import com.garlarix.steamdefense.AndroidNotifications.Notifications;
import com.unity3d.player.UnityActivityCase;
import com.unity3d.player.UnityMessages;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part (and the player's, Android's and the Play Store's where a call waits on
 * them), calls every entry point as the game's scripts do, and prints what comes back.
 * Run it with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample extends UnityActivityCase {
    /**
     * Index of the first message in UnityMessages.sent() not yet printed. sent() always returns
     * the whole log, so this index keeps each message printed once, under the call that caused it.
     */
    private int printed;

    /**
     * Prints the label and value, then only the Unity messages logged since the previous print,
     * and moves printed past them.
     */
    private void print(String what, Object value) {
        System.out.println(what + " -> " + value);
        List<String> sent = UnityMessages.sent();
        for (; printed < sent.size(); printed++) {
            System.out.println("  to Unity: " + sent.get(printed));
        }
    }

    private void printNotification() {
        // Reads the notification posted under id 0 with no tag. The second call therefore shows
        // whatever was posted last under that id.
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        System.out.println("  notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void play() throws Exception {
        String camera = Manifest.permission.CAMERA;

        print("PermissionManager.checkPermissions(CAMERA)", PermissionManager.checkPermissions(camera));
        PermissionManager.checkPermissionsAsync(camera);
        print("PermissionManager.checkPermissionsAsync(CAMERA)", "sent");

        PermissionManager.requestPermission(camera);
        // The request is set up through work posted to the main looper; idling runs it, so the
        // permission activity has been started before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // The player allows it in the dialog.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // Stands in for the system dialog's answer: the activity hands these names and results to
        // the requesting fragment's onRequestPermissionsResult.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { camera })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_GRANTED }));
        shadowOf(Looper.getMainLooper()).idle();
        print("PermissionManager.requestPermission(CAMERA)", "answered");

        // A device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c0d3e4a1b67");
        String[] adId = new String[1];
        // getAdvertisingId must run off the main thread. The one-slot array carries the result out
        // of the lambda, and join() makes sure it is set before the print.
        Thread worker = new Thread(() -> adId[0] = FCMManager.getAdvertisingId());
        worker.start();
        worker.join();
        print("FCMManager.getAdvertisingId()", adId[0]);

        FCMManager.retrieveUUID();
        print("FCMManager.retrieveUUID()", "sent");

        FCMManager.sendNotification("Daily reward", "Your reward is ready");
        print("FCMManager.sendNotification(...)", "shown");
        printNotification();

        Notifications.initialize();
        // Part of initialize runs on the UI thread, so idling lets that second log line appear
        // before the loop reads the "Notifications" tag.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Notifications")) {
            print("Notifications.initialize() logged", line.msg);
        }

        // One minute ahead of now. The shadow alarm manager does not wait, so fireAlarm below
        // delivers it at once.
        long time = System.currentTimeMillis() + 60000L;
        Notifications.sendNotification(time, "Come back", "A new wave is coming");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        print("Notifications.sendNotification(...)", "alarm at " + alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The alarm goes off.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Lets the alarm's broadcast reach its receiver so the notification is posted before
        // printNotification reads it.
        shadowOf(Looper.getMainLooper()).idle();
        printNotification();

        // The Play Store sends the install referrer.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google-play&utm_medium=organic"));
        // Delivers the broadcast to CampaignTrackingReceiver before checkReferrer reads the value
        // it kept.
        shadowOf(Looper.getMainLooper()).idle();
        CampaignTrackingReceiver.checkReferrer();
        print("CampaignTrackingReceiver.checkReferrer()", "sent");

        // The permission name comes from the app package's generated Manifest class.
        print("Manifest.permission.C2D_MESSAGE", com.gv.discoanimalsmatch3party.Manifest.permission.C2D_MESSAGE);
    }
}
