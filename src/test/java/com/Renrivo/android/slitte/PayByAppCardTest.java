/*
 * Checks the pay-by-app card in both of its modes. First the splash screen's QR-code action opens
 * the card with a PNG and a user name handed over by the widget. Then the card's create action
 * builds a QR code from the stored private person id and the stored server time difference. The
 * test decodes that code with ZXing and checks both values. With the person id removed, the create
 * action lands on the main screen instead of a card.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import stubs.server.BackendServer;

/** The pay-by-app card: the QR code the widget hands over, or one made for the user's account with the server's time. */
@RunWith(RobolectricTestRunner.class)
public class PayByAppCardTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void cardShowsTheWidgetsCodeOrMakesOneForTheAccountAtTheCorrectedTime() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Makes a real 100 × 100 PNG of a QR code. The quality value 100 makes no difference,
            // because PNG is lossless.
            BarcodeUtils.createQRCode("pid=131-40235", 100, 100).compress(Bitmap.CompressFormat.PNG, 100, png);
            AppHost host = new AppHost();
            Activity widgetCard = host.start(new Intent(SlitteSplashScreenActivity.SPLASH_INTENT_QR_CODE)
                    .setClass(RuntimeEnvironment.getApplication(), SlitteSplashScreenActivity.class)
                    .putExtra(PayByAppCardActivity.INTENT_QR_CODE_DATA, png.toByteArray())
                    .putExtra(PayByAppCardActivity.INTENT_USERNAME_DATA, "Anna Berg"));
            assertTrue(widgetCard instanceof PayByAppCardActivity);
            assertEquals("Anna Berg", ((TextView) widgetCard.findViewById(R.id.tvQRCodeUserName)).getText().toString());
            // Only checks that an image is set; the widget's PNG itself is not decoded.
            assertNotNull(((ImageView) widgetCard.findViewById(R.id.ivQRCodeWidget)).getDrawable());

            // made here: the private account's person and the time corrected by the NTP server's difference
            Preferences.setPreference(widgetCard, "PREF_ACCOUNT_PRIVATE_PERSONID", "131-40235");
            // The check below adds this difference to the current Unix seconds. With now at N
            // seconds, the code's ts must be about N + 3600.
            Preferences.setPreference(widgetCard, "PREF_NTP_SERVERDIFF", 3600L);
            Intent create = new Intent(PayByAppCardActivity.INTENT_PBA_CREATE).setClass(widgetCard, PayByAppCardActivity.class);
            Activity card = host.start(create);
            Bitmap code = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivQRCodeWidget)).getDrawable()).getBitmap();
            int[] pixels = new int[code.getWidth() * code.getHeight()];
            code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
            // The decoded text gets a "?" in front so that Uri.parse reads it as a query string,
            // which lets pid and ts be read with getQueryParameter.
            Uri value = Uri.parse("?" + new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());
            assertEquals("131-40235", value.getQueryParameter("pid"));
            // The 60-second delta allows for the time between making the code and this check.
            assertEquals(System.currentTimeMillis() / 1000 + 3600, Long.parseLong(value.getQueryParameter("ts")), 60);

            // no account: nothing to show
            widgetCard.finish();
            card.finish();
            // Finishing both cards and removing the person id leaves the create action with no
            // account to make a code for.
            Preferences.removePreference(card, "PREF_ACCOUNT_PRIVATE_PERSONID");
            assertTrue(host.start(create) instanceof SlitteActivity);
        }
    }
}
