/*
 * Tests FCMManager's three calls. getAdvertisingId reads ANDROID_ID from Settings.Secure on a
 * worker thread. retrieveUUID stores a generated id once in the default shared preferences and
 * sends it to Unity. sendNotification posts a notification that opens UnityPlayerActivity.
 */
package com.garlarix.fcmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.unity3d.player.UnityActivityCase;
import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCMManagerTest extends UnityActivityCase {
    /** The game asks for the advertising id off the main thread, as the method requires. */
    private String advertisingIdFor(String androidId) throws InterruptedException {
        // Robolectric has no ANDROID_ID until one is written, so each call sets the value it
        // expects back.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        String[] adId = new String[1];
        Thread thread = new Thread(() -> adId[0] = FCMManager.getAdvertisingId());
        thread.start();
        thread.join();
        return adId[0];
    }

    @Test
    public void advertisingIdFallsBackToAndroidIdButNotTheBogusOne() throws InterruptedException {
        // A normal ANDROID_ID is returned as it is.
        assertEquals("0123456789abcdef", advertisingIdFor("0123456789abcdef"));
        // This one value is refused, and the method gives null instead of returning it.
        assertNull(advertisingIdFor("9774d56d682e549c"));
    }

    @Test
    public void uuidIsStoredOnceAndSentEachTime() {
        FCMManager.retrieveUUID();
        // Called twice, yet one value is stored under "generated-uuid" and the same message is
        // sent both times. The second call reuses the stored id and makes no new one.
        FCMManager.retrieveUUID();

        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("generated-uuid", null);
        assertNotNull(stored);
        String sent = "FCMBridge.RegisterAdvertisingId(" + stored + ")";
        assertEquals(Arrays.asList(sent, sent), UnityMessages.sent());
    }

    @Test
    public void notificationShowsTitleAndTextAndOpensTheGame() {
        FCMManager.sendNotification("Title", "Text");

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        // Auto-cancel removes the notification when it is tapped. The content intent targets
        // UnityPlayerActivity, so a tap opens the game.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
        assertNotNull(notification.getLargeIcon());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
