/*
 * Tests the QR scan, sliding scan, code creation and pay-by-app card calls of a tapp page. Each
 * call is sent through TappPage. The test hands in each scan result as an intent built by scanned,
 * either as the scanner activity's result to the main activity or through
 * SlitteActivity.sendQRScannerResult. Answers are read per callback name after the step that
 * should cause them.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.PayByAppCardActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The QR scan calls from the page of the started app's tapp. The camera is a device: the test hands the app the code a
 * scanner read, as the scanner screen (its result) and the sliding scanner (SlitteActivity.sendQRScannerResult) do.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaynsQRCodeFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Builds the result intent a scanner returns, with the read text under
     * QRScannerActivity.INTENT_QR_CODE_RESULT.
     */
    private static Intent scanned(String code) {
        return new Intent().putExtra(QRScannerActivity.INTENT_QR_CODE_RESULT, code);
    }

    @Test
    public void qrScanCallOpensTheScannerAndAnswersTheCode() throws Exception {
        // Camera access is granted before the call; with it, this test expects the scanner screen
        // to be on top right after the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SCAN_QR_CODE, "{'callback':'cb','cameraType':2,'timeout':5,'dialogTitle':'Ticket'}"));
            Activity scanner = page.host.top();
            assertTrue(scanner instanceof QRScannerActivity);
            Intent asked = scanner.getIntent();
            // cameraType 2 must turn on the front-camera extra, and timeout 5 (seconds) becomes an
            // auto-close of 5000 ms.
            assertTrue(asked.getBooleanExtra("INTENT_EXTRA_FRONT_CAMERA", false));
            assertEquals(5000, asked.getIntExtra("INTENT_EXTRA_AUTO_CLOSE", 0));
            assertEquals("Ticket", asked.getStringExtra("INTENT_EXTRA_DIALOG_TITLE"));
            assertEquals(List.of(), page.answers("cb"));

            // Robolectric matches the result to its request by the intent that was started, so the
            // scanner's own intent is passed back.
            shadowOf(page.main).receiveResult(asked, Activity.RESULT_OK, scanned("https://qr.example/t/4711"));
            assertEquals(List.of("{\"qrCode\":\"https://qr.example/t/4711\"}"), page.answers("cb"));
        }
    }

    @Test
    public void slidingQrScanCallAnswersTheSlidingScannersCode() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.SLIDING_SCAN_QR_CODE, "{'callback':'cb','geoLocation':true}"));
            // Nothing is answered until the sliding scanner reports a code.
            assertEquals(List.of(), page.answers("cb"));

            ((SlitteActivity) page.main).sendQRScannerResult(scanned("https://qr.example/s/1"));
            assertEquals(List.of("{\"qrCode\":\"https://qr.example/s/1\"}"), page.answers("cb"));
            // answered once
            ((SlitteActivity) page.main).sendQRScannerResult(scanned("https://qr.example/s/2"));
            // The first answer was already read, so an empty list means the second code produced
            // no answer.
            assertEquals(List.of(), page.answers("cb"));
        }
    }

    @Test
    public void qrCodeCallsMakeOrShowTheCodeAndTheSignedInUsersCard() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.CREATE_QR_CODE, "{'text':'https://qr.example/t/4711','callback':'qr'}"));
            // With a callback, the answer is a JSON string holding a PNG data URL.
            String image = JsonParser.parseString(page.answers("qr").get(0)).getAsString();
            assertTrue(image.startsWith("data:image/png;base64,"));
            // Decodes the Base64 after the first comma; the bitmap made from it must be 512 pixels
            // wide.
            byte[] png = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT);
            assertEquals(512, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

            // Without a callback, the code is shown in BarcodeActivity instead.
            page.call(General.CREATE_QR_CODE, "{'text':'https://qr.example/t/4711'}");
            Activity shown = page.host.top();
            assertTrue(shown instanceof BarcodeActivity);
            assertEquals("https://qr.example/t/4711", shown.getIntent().getStringExtra(BarcodeActivity.INTENT_QR_CODE_DATA));
            // Finished so that the main activity can be on top again for the card check below.
            shown.finish();

            // the pay-by-app card needs the signed-in user's account
            assertTrue(page.call(General.OPEN_PBA_QR_CODE, "{}"));
            // With no signed-in user, nothing opens and the main activity stays on top.
            assertSame(page.main, page.host.top());
            page.signIn("anna.berg@example.org", "Sommer-2024");
            page.call(General.OPEN_PBA_QR_CODE, "{}");
            assertTrue(page.host.top() instanceof PayByAppCardActivity);
        }
    }
}
