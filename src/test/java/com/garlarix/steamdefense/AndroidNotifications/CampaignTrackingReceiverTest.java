package com.garlarix.steamdefense.AndroidNotifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTrackingReceiverTest {
    private static final String SENT = "AnalyticsStartup.InstallReferrer";

    @After
    public void reset() {
        CampaignTrackingReceiver.referrer = null;
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void referrerFromThePlayStoreBroadcastIsKept() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        CampaignTrackingReceiver.checkReferrer();

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
        shadowOf(Looper.getMainLooper()).idle();
        CampaignTrackingReceiver.checkReferrer();

        new CampaignTrackingReceiver().onReceive(activity, new Intent("other").putExtra("referrer", "utm_source=other"));
        CampaignTrackingReceiver.checkReferrer();

        assertEquals(Arrays.asList(SENT + "()", SENT + "(utm_source=store)", SENT + "(utm_source=store)"),
                UnityMessages.sent());
    }
}
