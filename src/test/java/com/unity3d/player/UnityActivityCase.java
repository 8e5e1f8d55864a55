/*
 * Gives each test a freshly created UnityPlayerActivity before it runs and clears
 * UnityPlayer.currentActivity after it, so plug-in code reads the current test's activity.
 */
package com.unity3d.player;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches UnityPlayerActivity before each test, as Unity does, and forgets it after.
 */
public abstract class UnityActivityCase {
    protected ActivityController<UnityPlayerActivity> controller;
    protected Activity activity;

    @Before
    public void launchUnity() {
        // setup() takes the activity through its start-up callbacks, so onCreate has set
        // UnityPlayer.currentActivity before the test body runs.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void forgetUnity() {
        // currentActivity is static, so clearing it keeps a finished test's activity from leaking
        // into the next one.
        UnityPlayer.currentActivity = null;
    }
}
