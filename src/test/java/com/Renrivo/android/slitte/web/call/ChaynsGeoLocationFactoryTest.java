package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The location call from the page of the started app's tapp. The locations come from Google Play services' fused
 * location, which is not on this host (the app's client never connects): the once-call finds no location, and the test
 * hands the permanent registration a location as the live location listener does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaynsGeoLocationFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @SuppressWarnings("unchecked")
    @Test
    public void geoLocationCallAnswersOnceOrEachLocationUntilRemoved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (TappPage page = TappPage.start()) {
            IChaynsWebView calls = ((ChaynsWebView) page.web).getChaynsCalls();
            assertTrue(page.call(General.REQUEST_GEO_LOCATION, "{'callback':'cb'}"));
            assertEquals(List.of("null"), page.answers("cb"));

            assertTrue(page.call(General.REQUEST_GEO_LOCATION, "{'permanent':true,'callback':'cb'}"));
            calls.getCallback(ChaynsWebViewCallback.GEO_LOCATION).callback(new RequestGeoLocationCall.GeoLocation(51.96, 7.63, 1.5f));
            calls.getCallback(ChaynsWebViewCallback.GEO_LOCATION).callback(new RequestGeoLocationCall.GeoLocation(51.97, 7.64, -1));
            assertEquals(List.of("{\"latitude\":51.96,\"longitude\":7.63,\"speed\":1.5}", "{\"latitude\":51.97,\"longitude\":7.64,\"speed\":-1.0}"),
                    page.answers("cb"));

            // chayns' removal: no callback
            assertTrue(page.call(General.REQUEST_GEO_LOCATION, "{'permanent':false}"));
            assertFalse(calls.hasCallback(ChaynsWebViewCallback.GEO_LOCATION));
            assertFalse(calls.isGPSScanning());
        }
    }
}
