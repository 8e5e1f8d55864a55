/*
 * Checks that every bundled SDK's generated Manifest class holds the same C2D_MESSAGE permission
 * name as the app's own. It also checks that the name is prefixed by the app's package, is the
 * first permission the app declares, and is among the permissions it requests.
 */
package com.gv.discoanimalsmatch3party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void appDeclaresAndUsesTheC2dPermissionEveryPackageNames() throws Exception {
        String name = Manifest.permission.C2D_MESSAGE;
        // Each SDK package gets its own generated copy of the constant, and each copy must match
        // the app's name.
        for (String copy : new String[] {
                com.fyber.mediation.adcolony.Manifest.permission.C2D_MESSAGE,
                com.fyber.mediation.admob.Manifest.permission.C2D_MESSAGE,
                com.fyber.mediation.applovin.Manifest.permission.C2D_MESSAGE,
                com.fyber.mediation.chartboost.Manifest.permission.C2D_MESSAGE,
                com.fyber.mediation.facebook.Manifest.permission.C2D_MESSAGE,
                com.fyber.mediation.unityads.Manifest.permission.C2D_MESSAGE,
                com.heyzap.sdk.Manifest.permission.C2D_MESSAGE }) {
            assertEquals(name, copy);
        }

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(name.startsWith(app.getPackageName() + "."));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Reads the merged manifest through the package manager. The app declares this permission
        // first and also requests it.
        assertEquals(name, info.permissions[0].name);
        assertTrue(Arrays.asList(info.requestedPermissions).contains(name));
    }
}
