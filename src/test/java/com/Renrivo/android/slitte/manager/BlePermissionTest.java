/*
 * Checks that the BLE permission group requested by a page only counts as granted once every
 * permission in it is held. Install-time Bluetooth permissions are granted first, and the page's
 * request goes to the system. The test answers it by denying each location permission, so the
 * page's callback reports false. Granting location afterwards makes a plain query without a
 * callback answer true, so the answer follows the current permission state rather than the
 * dialog's result.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.BackendServer;

/** The BLE permission (ZIMO_BLE) that the page requests: granted only with all of its permissions, location too. */
@RunWith(RobolectricTestRunner.class)
public class BlePermissionTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void installTimePermissionsAloneAreNoGrantAndTheUserIsAsked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only these permissions are granted up front, so the page's request must still go out for
        // the ones not held yet.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.start(host.launcherIntent());
            PageCalls page = new PageCalls(main);

            // REQUEST_PERMISSIONS ZIMO_BLE (10): the system asks; the user allows Bluetooth, not the location
            assertTrue(page.call(7, "{\"permission\":10,\"callback\":\"cb\"}"));
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            // Pins the request code the activity uses; the result below is fed back with this same
            // code, as the system would do.
            assertEquals(12942, request.requestCode);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // Denies every requested permission whose name contains LOCATION and grants the
                // rest, so Bluetooth is allowed while fine and coarse location are refused.
                results[i] = request.requestedPermissions[i].contains("LOCATION") ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            }
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            assertEquals("{\"granted\":false}", page.answer("cb"));

            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // The second query has no callback and answers directly from the permissions now held.
            assertEquals("{\"granted\":true}", page.answer(7, "{\"permission\":10}"));
        }
    }
}
