/*
 * Tests that CampaignTrackingReceiver keeps the referrer from the Play Store's INSTALL_REFERRER
 * broadcast in a static field. checkReferrer sends that field's value to Unity whenever the game
 * asks.
 */
package com.garlarix.steamdefense.AndroidNotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityActivityCase;
import com.unity3d.player.UnityMessages;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingReceiverTest extends UnityActivityCase {
    private static final String SENT = "AnalyticsStartup.InstallReferrer";

    @After
    public void forgetReferrer() {
        // referrer is static and outlives the test, so it is cleared to keep one test's value from
        // reaching the next.
        CampaignTrackingReceiver.referrer = null;
    }

    @Test
    public void referrerFromThePlayStoreBroadcastIsKept() {
        // Nothing has been received yet, so the first message carries no value between the
        // parentheses.
        CampaignTrackingReceiver.checkReferrer();

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        shadowOf(Looper.getMainLooper()).idle();
        CampaignTrackingReceiver.checkReferrer();

        // An intent with another action is ignored even though it has a referrer extra, so the
        // stored value stays "utm_source=store".
        new CampaignTrackingReceiver().onReceive(activity, new Intent("other").putExtra("referrer", "utm_source=other"));
        CampaignTrackingReceiver.checkReferrer();

        assertEquals(Arrays.asList(SENT + "()", SENT + "(utm_source=store)", SENT + "(utm_source=store)"),
                UnityMessages.sent());
    }
}
