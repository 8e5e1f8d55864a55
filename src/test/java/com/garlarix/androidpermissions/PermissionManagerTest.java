package com.garlarix.androidpermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CHECK = "PermissionManager.permissionCheckCallbackInternal";
    private static final String CAMERA = Manifest.permission.CAMERA;

    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void reset() {
        UnityPlayer.currentActivity = null;
    }

    @Test
    public void checkAnswersFalseThenTrueOnceGranted() {
        assertFalse(PermissionManager.checkPermissions(CAMERA));
        PermissionManager.checkPermissionsAsync(CAMERA);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.checkPermissions(CAMERA));
        PermissionManager.checkPermissionsAsync(CAMERA);

        assertEquals(Arrays.asList(CHECK + "(PERMISSION_DENIED)", CHECK + "(PERMISSION_GRANTED)"),
                UnityMessages.sent());
    }
}
