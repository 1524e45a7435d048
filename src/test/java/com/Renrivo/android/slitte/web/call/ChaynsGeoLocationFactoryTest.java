package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ShadowPlayServices;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The location call from the page of the started app's tapp, with the locations set on the device (its location
 * providers), which reach the app through Google Play services' fused location (ShadowPlayServices).
 */
@RunWith(RobolectricTestRunner.class)
public class ChaynsGeoLocationFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void geoLocationCallAnswersOnceOrEachLocationUntilRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before the app starts, so its start can already read the
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowPlayServices.setOnDevice(51.96, 7.63, 1.5f);
        try (TappPage page = TappPage.start()) {
            // the app's start (SlitteApp.onConnected) keeps the last location for the tapps' URLs
            assertEquals("51.96", Preferences.getPreference(app, "PREF_LOCATION_LAT", null));
            assertEquals("7.63", Preferences.getPreference(app, "PREF_LOCATION_LONG", null));
            assertTrue(page.call(General.REQUEST_GEO_LOCATION, "{'callback':'cb'}"));
            // Without permanent, the call answers the current location once.
            assertEquals(List.of("{\"latitude\":51.96,\"longitude\":7.63,\"speed\":1.5}"), page.answers("cb"));

            assertTrue(page.call(General.REQUEST_GEO_LOCATION, "{'permanent':true,'callback':'cb'}"));
            ShadowPlayServices.setOnDevice(51.97, 7.64, -1);
            page.host.settle();
            // Only the new location is answered; a speed of -1 comes back as -1.0.
            assertEquals(List.of("{\"latitude\":51.97,\"longitude\":7.64,\"speed\":-1.0}"), page.answers("cb"));

            // chayns' removal: no callback, no more locations
            assertTrue(page.call(General.REQUEST_GEO_LOCATION, "{'permanent':false}"));
            ShadowPlayServices.setOnDevice(51.96, 7.63, 1.5f);
            page.host.settle();
            assertEquals(List.of(), page.answers("cb"));
        }
    }
}
