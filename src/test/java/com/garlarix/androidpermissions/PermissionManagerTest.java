/*
 * Tests how PermissionManager answers the game when it checks and requests runtime permissions.
 * Check results come back both as a return value and as a Unity message. Requests go through a
 * fragment that starts the system permission activity with request code 1337, receives the answer
 * and then removes itself. Each test drives that round trip with Robolectric's activity shadow and
 * reads back the messages logged for Unity.
 */
package com.garlarix.androidpermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityActivityCase;
import com.unity3d.player.UnityMessages;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest extends UnityActivityCase {
    /**
     * Expected message prefixes in the "GameObject.method(value)" form that UnityMessages reads
     * back: object PermissionManager, then the callback method name.
     */
    private static final String CHECK = "PermissionManager.permissionCheckCallbackInternal";
    private static final String REQUEST = "PermissionManager.permissionRequestCallbackInternal";
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Extra keys under which the framework returns the permission dialog's result. answer() fills
     * them so the activity can pass names and results to the fragment.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Captured when the test instance is built, before any test changes SDK_INT.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field that one test sets to 22. This puts the captured value back
        // after every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void checkAnswersFalseThenTrueOnceGranted() {
        // The Robolectric application starts with no permissions granted, so the first check is
        // false.
        assertFalse(PermissionManager.checkPermissions(CAMERA));
        PermissionManager.checkPermissionsAsync(CAMERA);

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.checkPermissions(CAMERA));
        PermissionManager.checkPermissionsAsync(CAMERA);

        // Only the async calls send a message; the synchronous checks return their answer and add
        // nothing to the list.
        assertEquals(Arrays.asList(CHECK + "(PERMISSION_DENIED)", CHECK + "(PERMISSION_GRANTED)"),
                UnityMessages.sent());
    }

    /** Requests the permission and returns what the fragment asked Android for. */
    private ShadowActivity.IntentForResult request() {
        PermissionManager.requestPermission(CAMERA);
        // requestPermission posts its fragment work to the main looper, so nothing is started
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, int result) {
        Intent data = new Intent().putExtra(NAMES, new String[] { CAMERA }).putExtra(RESULTS, new int[] { result });
        // RESULT_OK with the names and results mimics an answered dialog. Idling lets the
        // fragment's callback, its message and its removal all run.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedRequestAnswersGrantedAndRemovesTheFragment() {
        ShadowActivity.IntentForResult request = request();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        assertEquals(1337, request.requestCode);
        assertArrayEquals(new String[] { CAMERA }, request.intent.getStringArrayExtra(NAMES));

        answer(request, PackageManager.PERMISSION_GRANTED);

        assertEquals(Collections.singletonList(REQUEST + "(PERMISSION_GRANTED)"), UnityMessages.sent());
        // After answering, the fragment has removed itself, so no request is left pending.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void deniedOrDismissedRequestAnswersDenied() {
        answer(request(), PackageManager.PERMISSION_DENIED);
        // A dismissed dialog comes back as RESULT_CANCELED with no data, and the request must
        // still answer denied.
        shadowOf(activity).receiveResult(request().intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        String denied = REQUEST + "(PERMISSION_DENIED)";
        assertEquals(Arrays.asList(denied, denied), UnityMessages.sent());
    }

    @Test
    public void answerWithAnotherRequestCodeIsIgnored() {
        request();
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        // Calls the fragment directly with request code 1 instead of 1337. The answer is ignored:
        // nothing is sent and the fragment stays added, still waiting.
        fragment.onRequestPermissionsResult(1, new String[] { CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UnityMessages.sent().isEmpty());
        assertTrue(fragment.isAdded());
    }

    @Test
    public void requestThatCannotBeSetUpAnswersDenied() {
        // Saving the instance state leaves the activity where a plain fragment commit is refused.
        // The request then answers denied at once, without any idle.
        controller.saveInstanceState(new Bundle());
        PermissionManager.requestPermission(CAMERA);

        assertEquals(Collections.singletonList(REQUEST + "(PERMISSION_DENIED)"), UnityMessages.sent());
    }

    @Test
    public void belowApi23EverythingIsGrantedWithoutAsking() {
        // API 22 predates runtime permissions, so checks and requests answer granted without
        // starting any activity, and request() returns null.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);

        assertTrue(PermissionManager.checkPermissions(CAMERA));
        PermissionManager.checkPermissionsAsync(CAMERA);
        assertNull(request());

        assertEquals(Arrays.asList(CHECK + "(PERMISSION_GRANTED)", REQUEST + "(PERMISSION_GRANTED)"),
                UnityMessages.sent());
    }
}
