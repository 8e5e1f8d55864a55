/*
 * Lets Unity script code check and request an Android runtime permission by name, reporting
 * results to the Unity GameObject named PermissionManager as the string PERMISSION_GRANTED or
 * PERMISSION_DENIED. checkPermissions answers the caller directly, while checkPermissionsAsync and
 * requestPermission reply through UnitySendMessage to separate callback methods for checks and
 * requests. Devices below API 23 are treated as already granted. A request attaches a view-less
 * fragment to Unity's current activity, which asks for the permission once started, forwards the
 * system's answer to Unity and then removes itself.
 */
package com.garlarix.androidpermissions;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
    private static final String LOG_TAG = PermissionManager.class.getSimpleName();
    private static final String UNITY_CALLBACK_GAMEOBJECT = "PermissionManager";
    private static final String UNITY_CALLBACK_CHECK = "permissionCheckCallbackInternal";
    private static final String UNITY_CALLBACK_REQUEST = "permissionRequestCallbackInternal";

    private static final int REQUEST_CODE = 1337;

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Gives the same answer that checkPermissionsAsync sends, but as a return value to the caller.
     */
    public static boolean checkPermissions(String permissionName)
    {
        // Dangerous permission in android are automatically
        // granted on Android 5 or below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Log.i(LOG_TAG, "Build.VERSION.SDK_INT is " + android.os.Build.VERSION.SDK_INT + " < 23, permissions should be already granted");
            return true;
        }

        // With no IPC call in progress, checkCallingOrSelfPermission reports on this app's own
        // process, so it shows whether the app holds the permission.
        if (getActivity().checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            // Already granted
            Log.i(LOG_TAG, permissionName + " is already granted");
            return true;
        }

        // Not granted
        return false;
    }

    /**
     * Sends exactly one message to the check callback on every path, so the Unity side can wait
     * for a single reply per call.
     */
    public static void checkPermissionsAsync(String permissionName)
    {
        // Dangerous permission in android are automatically
        // granted on Android 5 or below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Log.i(LOG_TAG, "Build.VERSION.SDK_INT is " + android.os.Build.VERSION.SDK_INT + " < 23, permissions should be already granted");

            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_CHECK, PERMISSION_GRANTED);
            return;
        }

        if (getActivity().checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            // Already granted
            Log.i(LOG_TAG, permissionName + " is already granted");

            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_CHECK, PERMISSION_GRANTED);
            return;
        }

        // Not granted
        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_CHECK, PERMISSION_DENIED);
    }

    /**
     * Unity's current activity supplies the context and the fragment manager for every method on
     * API 23 and above.
     */
    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    @SuppressLint("ValidFragment")
    @TargetApi(android.os.Build.VERSION_CODES.M)
    public static void requestPermission(final String permissionName)
    {
        // Dangerous permission in android are automatically
        // granted on Android 5 or below.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        {
            Log.w(LOG_TAG, "Requesting permission on < 23 device, ignoring request");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_REQUEST, PERMISSION_GRANTED);
            return;
        }

        Log.i(LOG_TAG, "Requesting permission " + permissionName);

        // Declared outside the try so the catch block can remove the fragment if it was attached
        // before the error.
        Fragment permissionsFragment = null;
        final FragmentManager fragmentManager = getActivity().getFragmentManager();

        try
        {
            // The anonymous fragment captures permissionName and fragmentManager, which is why
            // both are final.
            permissionsFragment = new Fragment() {
                @Override
                public void onStart() {
                    super.onStart();

                    // Requesting in onStart instead of at construction waits until the fragment is
                    // attached, so requestPermissions has a host activity to route the result back
                    // through.
                    requestPermissions(new String[] { permissionName }, REQUEST_CODE);
                }

                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // Results for other request codes are ignored and leave the fragment attached.
                    // An empty grantResults array, which Android can deliver when the request is
                    // interrupted, falls through to the denied branch.
                    if (requestCode != REQUEST_CODE) {
                        Log.i(LOG_TAG, "Received response for invalid requestCode " + requestCode + " instead of " + REQUEST_CODE);
                        return;
                    } else if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(LOG_TAG, permissionName + " " + PERMISSION_GRANTED);
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_REQUEST, PERMISSION_GRANTED);
                    } else {
                        Log.i(LOG_TAG, permissionName + " " + PERMISSION_DENIED);
                        UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_REQUEST, PERMISSION_DENIED);
                    }

                    // Need to call FragmentTransaction#remove with a real fragment object.
                    // This code is executed from the anonymous Fragment Object itself.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(this);
                    fragmentTransaction.commit();
                }
            };

            // Container id 0 adds the fragment without any view, so it exists only to receive
            // lifecycle and permission callbacks. commit only schedules the transaction, so
            // onStart and the request run after this method returns.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(0, permissionsFragment);
            fragmentTransaction.commit();
        }
        catch(Exception e)
        {
            // Any failure while creating or attaching the fragment still produces one denied reply
            // to the request callback.
            Log.w(LOG_TAG, String.format("Unable to request permission: %s", e.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT, UNITY_CALLBACK_REQUEST, PERMISSION_DENIED);

            if (permissionsFragment != null && permissionsFragment.isAdded())
            {
                // Cleanup
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(permissionsFragment);
                fragmentTransaction.commit();
            }
        }
    }
}
