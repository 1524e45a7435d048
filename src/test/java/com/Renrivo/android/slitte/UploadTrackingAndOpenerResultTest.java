/*
 * Drives the main screen's permission and activity-result handlers directly and checks what
 * reaches the page or the test backend. The first test starts BackendServer with two routes that
 * record each POST and grants the location permission. It then starts the main screen and feeds it
 * permission results, a simulated location and onActivityResult calls for request codes 8247, 8248
 * and 8249, settling the app with the private await until the page callbacks or the record list
 * grow. The second test uses TappPage, so the picker started by the page's TAKE_PHOTO is answered
 * with receiveResult.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.server.BackendServer;

/** BaseFragmentActivity's jobs on the main screen: uploads by request code, location tracking, results of opened screens. */
@RunWith(RobolectricTestRunner.class)
public class UploadTrackingAndOpenerResultTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void uploadsTrackingAndTheResultOfAnOpenedScreenReachThePage() throws Exception {
        // The server stays up for the whole test; try-with-resources closes it only after the
        // tracking service has been stopped at the end.
        try (BackendServer server = BackendServer.start()) {
            // The test reads this list while the route handlers add to it; a copy-on-write list
            // needs no locking for that.
            List<String> posted = new CopyOnWriteArrayList<>();
            // Both routes share one handler, and each record is "path body", so the asserts can
            // tell a tracking post from an upload by its prefix.
            for (String path : new String[]{"/track", "/upload"}) {
                server.route("frontend.example", path, ex -> {
                    posted.add(ex.path() + " " + ex.body());
                    ex.send(200, "text/plain", "stored");
                });
            }
            // Granted before startMain, so the tracking the main screen sets up already has the
            // permission.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // postUrl points at the /track route registered above, so every location the tracking
            // posts ends up in posted.
            Preferences.setPreference(RuntimeEnvironment.getApplication(), "PREF_LOCATION_TRACKING_SETTINGS",
                    "{\"interval\":1000,\"distance\":0,\"trackingType\":0,\"postUrl\":\"https://frontend.example/track\"}");
            AppHost host = new AppHost();
            SlitteActivity main = (SlitteActivity) host.startMain();
            // a camera or storage answer, or a granted location, says nothing about never asking for the location again
            PermissionManager.setGeoNeverShowAgain(false);
            // Request code 1 gets a denied camera and code 2 a granted location; neither may set
            // the never-again flag.
            main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
            main.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
            assertFalse(PermissionManager.isGeoNeverShowAgain());

            // location tracking: restarted on resume, it posts the device's locations
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(52.1);
            location.setLongitude(7.2);
            // Both time stamps are set to now, so the simulated fix carries current times.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(location);
            // If nothing is posted within the settle rounds, posted.get(0) below throws instead of
            // the assert failing.
            await(host, () -> !posted.isEmpty());
            // The post itself is the failure message, so a mismatch shows the whole body.
            assertTrue(posted.get(0), posted.get(0).startsWith("/track {\"latitude\":52.1,\"longitude\":7.2"));

            // 8247: the picture the user took or chose goes to the page; 8249: the image is uploaded to the page's server
            ChaynsWebView web = (ChaynsWebView) AppHost.webView(main.getWindow().getDecorView());
            IChaynsWebView calls = web.getChaynsCalls();
            List<Object> page = new CopyOnWriteArrayList<>();
            // Each value the app hands the page is appended, so page.size() counts the answers and
            // the await conditions wait for the next one.
            calls.setCallback(ChaynsWebViewCallback.UPLOAD_IMAGE, page::add);
            calls.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, page::add);
            calls.setFileUploadServerUrl("https://frontend.example/upload");
            File photo = new File(main.getCacheDir(), "photo.png");
            // The bytes 1, 2, 3 encode to "AQID" in base64, which with the .png name gives the
            // data URL asserted below.
            Files.write(photo.toPath(), new byte[]{1, 2, 3});
            main.onActivityResult(8247, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            await(host, () -> page.size() == 1);
            assertEquals("data:image/png;base64,AQID", page.get(0));
            // Request code 8249 uploads the same file; the route answers "stored", which becomes
            // the page's second entry.
            main.onActivityResult(8249, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            await(host, () -> page.size() == 2);
            assertEquals("stored", page.get(1));
            assertTrue(posted.get(posted.size() - 1).startsWith("/upload "));
            // 8248: any file, uploaded the same way
            calls.setCallback(ChaynsWebViewCallback.FILE_CHOOSER, page::add);
            calls.setFileUploadServerUrl("https://frontend.example/upload");
            File note = new File(main.getCacheDir(), "note.txt");
            Files.write(note.toPath(), "hello".getBytes());
            Intent picked = new Intent(); // as a picker hands it (an input with multiple: several), only as ClipData
            // Only ClipData is set and no data URI, so the app must read the picked file from the
            // clip.
            picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(note)));
            main.onActivityResult(8248, Activity.RESULT_OK, picked);
            await(host, () -> page.size() == 3);
            // The multipart body of the upload carries the picked file's own name.
            assertTrue(posted.get(posted.size() - 1).contains("filename=\"note.txt\""));
            // cancelled: the page hears that there is no picture
            calls.setCallback(ChaynsWebViewCallback.UPLOAD_IMAGE, page::add);
            // A cancelled result with a null intent still answers the page, and the answer is
            // null.
            main.onActivityResult(8247, Activity.RESULT_CANCELED, null);
            await(host, () -> page.size() == 4);
            assertEquals(null, page.get(3));

            // a screen the page opened hands its close parameter back to the page
            GeneralCallsInterface bridge = (GeneralCallsInterface) shadowOf(web).getJavascriptInterface(GeneralCallsInterface.NAME);
            // SHOW_URL with a callback name, so the result of the opened form is later passed to
            // window.closed.
            bridge.chaynsCall(General.SHOW_URL.getValue(), "{\"url\":\"https://site.example/form\",\"callback\":\"window.closed\"}");
            Activity form = host.settle();
            assertTrue(form instanceof WebActivity);
            WebView formView = AppHost.webView(form.getWindow().getDecorView());
            ((GeneralCallsInterface) shadowOf(formView).getJavascriptInterface(GeneralCallsInterface.NAME))
                    .chaynsCall(General.CLOSE_INTERNAL_URL.getValue(), "{\"closeParam\":{\"paid\":true}}");
            // Settling lets the CLOSE_INTERNAL_URL call finish the form.
            host.settle();
            assertTrue(form.isFinishing());
            ShadowActivity shadowForm = shadowOf(form);
            // The form's result code and intent are handed to the main screen as if the finished
            // form had returned them.
            shadowOf(main).receiveResult(form.getIntent(), shadowForm.getResultCode(), shadowForm.getResultIntent());
            host.settle();
            // The answer arrives as a javascript: load that calls window.closed when it is a
            // function, carrying the closeParam.
            String js = shadowOf(web).getLastLoadedUrl();
            assertTrue(js, js.startsWith("javascript: if (typeof window.closed === 'function')") && js.contains("paid"));
            // The tracking service started on resume is stopped so it does not keep running after
            // the test.
            host.service(com.Renrivo.android.slitte.service.LocationTrackingService.class).stopSelf(); // tracking ends with the test
            host.settle();
        }
    }

    /** The page's TAKE_PHOTO: the picture chosen in the picker, or taken with the camera, reaches the page as its URL. */
    @Test
    public void takePhotoHandsThePageThePicture() throws Exception {
        // TappPage.start brings up its own BackendServer and app; closing the page stops that
        // server.
        try (TappPage page = TappPage.start()) {
            // TappPage swaps the single quotes for double quotes before the JSON reaches the
            // bridge.
            assertTrue(page.call(General.TAKE_PHOTO, "{'callback':'photo'}"));
            ShadowActivity.IntentForResult picker = shadowOf(page.main).getNextStartedActivityForResult();
            // The picker is started for request code 8247, the same code the first test feeds to
            // onActivityResult.
            assertEquals(8247, picker.requestCode);
            File photo = new File(page.main.getCacheDir(), "photo.png");
            Files.write(photo.toPath(), new byte[]{1, 2, 3});
            shadowOf(page.main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            // The answers are the retVal values as JSON, so the data URL comes back as a quoted
            // string.
            assertEquals(List.of("\"data:image/png;base64,AQID\""), page.await("photo", 1));

            // with the camera allowed, the picker offers it; the camera writes the picture where it is told
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            page.call(General.TAKE_PHOTO, "{'callback':'photo'}");
            picker = shadowOf(page.main).getNextStartedActivityForResult();
            Intent camera = ((Intent[]) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            // The camera's output URI goes through the file provider to camera/cache.jpg, backed
            // by the file written on the next line under images/camera in the files dir.
            assertEquals("content://com.Renrivo.android.slitte.fileprovider/camera/cache.jpg", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).toString());
            Files.write(new File(page.main.getFilesDir(), "images/camera/cache.jpg").toPath(), new byte[]{4, 5, 6}); // that file
            // No intent data: the app reads the file the camera wrote, so the bytes 4, 5, 6 arrive
            // as base64 "BAUG" with a jpeg type.
            shadowOf(page.main).receiveResult(picker.intent, Activity.RESULT_OK, null);
            assertEquals(List.of("\"data:image/jpeg;base64,BAUG\""), page.await("photo", 1));
        }
    }

    /**
     * Settles up to 100 times, stopping as soon as done holds; it returns silently on timeout,
     * leaving the caller's asserts to fail.
     */
    private static void await(AppHost host, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.settle();
        }
    }

}
