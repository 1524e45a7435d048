/*
 * One Robolectric test of LocationTrackingService. A page's JavaScript call, LOCATION_TRACKING
 * through the GeneralCallsInterface bridge, starts the service. Each simulated location must then
 * arrive as a POST body at the stub server's /tracking/ route. After in-process state is reset, a
 * plain launcher start must bring the service back and post with the same setup. The route handler
 * puts each body into a blocking queue, so the test waits up to 10 s per post.
 */
package com.Renrivo.android.slitte.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

/** The background location tracking that a page set up: each new location is posted to the page's server. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** The page's call starts the tracking at once, with its settings; the app's next start starts it again. */
    @Test
    public void pageCallStartsTheTrackingAlsoForTheNextStart() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            BlockingQueue<String> posted = new LinkedBlockingQueue<>();
            // Every body posted under /tracking/ is queued and answered with 200 and an empty JSON
            // object.
            server.route("api.example", "/tracking/", ex -> {
                posted.add(ex.body());
                ex.json(200, new JsonObject());
            });
            Context context = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            AppHost host = new AppHost();
            // startMain returns the main activity; webView finds the page's WebView in its decor
            // view.
            WebView web = AppHost.webView(host.startMain().getWindow().getDecorView());
            assertFalse(LocationTrackingService.isRunning());
            // Calls the bridge as the page's script would, with interval 1000, tracking type 1 and
            // a postUrl under the routed path; chaynsCall must return true.
            assertTrue(((GeneralCallsInterface) shadowOf(web).getJavascriptInterface(GeneralCallsInterface.NAME)).chaynsCall(General.LOCATION_TRACKING.getValue(),
                    "{\"interval\":1000,\"trackingType\":1,\"postUrl\":\"https://api.example/tracking/7\"}"));
            // settle lets the service start before isRunning is checked.
            host.settle();
            assertTrue(LocationTrackingService.isRunning());

            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(48.1372);
            location.setLongitude(11.5756);
            // The shadow LocationManager hands the fix to registered listeners; settle then lets
            // the service post it.
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            host.settle();
            String body = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(body, body.contains("\"latitude\":48.1372") && body.contains("\"longitude\":11.5756"));

            // Running the rule's cleanup mid-test clears the running state, as the assertion below
            // confirms, so only the stored setup can restart tracking.
            new AppReset().after(); // the app's process ends; the next start tracks as the page set it up
            assertFalse(LocationTrackingService.isRunning());
            host = new AppHost();
            host.start(host.launcherIntent());
            // Checked right after start, without settle, so the service is started during the
            // launch itself.
            assertTrue(LocationTrackingService.isRunning());
            location.setLatitude(51.9607);
            // A fixed fix time lets the posted timestamp be matched exactly.
            location.setTime(1700000000000L);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            host.settle();
            body = posted.poll(10, TimeUnit.SECONDS);
            assertTrue(body, body.contains("\"latitude\":51.9607") && body.contains("\"timestamp\":1700000000000"));
        }
    }
}
