/*
 * Tests Notifications. initialize logs once on the calling thread and posts the rest of its work
 * to the UI thread. sendNotification schedules one RTC_WAKEUP alarm whose receiver posts the
 * notification. A later schedule replaces both the earlier alarm and its text.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityActivityCase;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends UnityActivityCase {
    @Test
    public void initializeRunsItsWorkOnTheUiThread() throws InterruptedException {
        // Calls initialize off the main thread, as a game script might. Only one log line exists
        // until the main looper idles; then the posted part logs the second line.
        Thread thread = new Thread(Notifications::initialize);
        thread.start();
        thread.join();
        assertEquals(1, ShadowLog.getLogsForTag("Notifications").size());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Running in ui thread...", ShadowLog.getLogsForTag("Notifications").get(1).msg);
    }

    @Test
    public void laterScheduleReplacesThePendingAlarmAndItsText() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        Notifications.sendNotification(1000L, "First", "one");
        // RTC_WAKEUP means the time given is wall-clock milliseconds and fires even while the
        // device sleeps.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertEquals(1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        Notifications.sendNotification(2000L, "Second", "two");
        // The second call replaces the first alarm instead of adding one, so a single alarm is
        // left, at 2000.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(2000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's time is the alarm's trigger time, and its text is the second call's,
        // not the first.
        assertEquals(2000L, notification.when);
        // The small icon is looked up by name as the "app_icon" drawable in the app's own package.
        assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
