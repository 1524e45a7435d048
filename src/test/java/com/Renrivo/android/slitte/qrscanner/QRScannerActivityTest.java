/*
 * Sets up a back camera in Robolectric's camera2 shadows, then starts the app against a
 * BackendServer. It drives the QR scanner through page call 34: open and cancel, then open with
 * geoLocation, start the preview, hand in a code and pass the result back to the main screen. The
 * order matters. The permissions and the camera exist before the app starts, the preview surface
 * exists before the camera opens, and the device location is set before the code is handed in so
 * the answer carries it.
 */
package com.Renrivo.android.slitte.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.ShadowPlayServices;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;

import stubs.server.BackendServer;

/**
 * The QR scanner screen of the app (not the chayns app) from the page's SCAN_QR_CODE call: the back camera
 * (Robolectric's camera2 shadows) runs its preview and frames; Play services' barcode detector is not operational
 * here (no native detector), so the code is handed in where its processor hands it on. The location that the scan
 * brings comes from the device (ShadowPlayServices).
 */
@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void pageScansWithTheBackCameraAndGetsTheCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions that the scan uses are granted before any screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The only output size offered is 1280 by 960 in YUV_420_888, so the scanner's preview has
        // only this size to choose.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960)).build());
        // Registered as camera id 0 with lens facing back, the only camera the manager lists.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.start(host.launcherIntent());
            PageCalls page = new PageCalls(main);

            // the page opens the scanner and closes it again
            assertTrue(page.call(34, "{\"callback\":\"cb\"}"));
            Activity closed = host.settle();
            assertTrue(page.call(34, "{\"callback\":\"cb\",\"cancel\":true}"));
            // Runs the main thread's pending work so that the cancel has taken effect before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(closed.isFinishing());

            assertTrue(page.call(34, "{\"callback\":\"cb\",\"geoLocation\":true}"));
            QRScannerActivity scanner = (QRScannerActivity) host.settle();
            TextureView preview = scanner.findViewById(R.id.tvCameraPreview);
            // The TextureView may have no surface here, so one is set before the listener is
            // called by hand with a 1080 by 1080 size.
            if (preview.getSurfaceTexture() == null) {
                preview.setSurfaceTexture(new SurfaceTexture(0));
            }
            preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1080, 1080);
            shadowOf(Looper.getMainLooper()).idle();
            // The opened camera is kept in a private field, which is read by reflection to show
            // the camera opened once the surface was available.
            Field camera = QRScannerActivity.class.getDeclaredField("mCameraDevice");
            camera.setAccessible(true);
            assertNotNull(camera.get(scanner));

            // The latitude, longitude and speed set here come back in the answer's geoLocation
            // object.
            ShadowPlayServices.setOnDevice(51.96, 7.63, 1.5f);
            host.settle();
            // handleResultPlay takes the decoded text and finishes the scanner with it as its
            // result.
            scanner.handleResultPlay("https://qr.example/t/4711");
            assertTrue(scanner.isFinishing());
            // The scanner's result code and intent are handed to the main screen via
            // receiveResult. The main screen answers the page's callback cb with the code and the
            // location.
            shadowOf(main).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            assertEquals("{\"qrCode\":\"https://qr.example/t/4711\",\"geoLocation\":{\"latitude\":51.96,\"longitude\":7.63,\"speed\":1.5}}",
                    page.answer("cb"));
        }
    }
}
