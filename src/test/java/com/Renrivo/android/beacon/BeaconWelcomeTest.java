/*
 * Runs the app end to end under Robolectric with a BackendServer running. The test places the QR
 * widget and decodes its bitmap with ZXing. It waits until the data sync has stored beacons, then
 * switches indoor location off and on again in the settings list. It then feeds in one iBeacon
 * advertisement and checks the notification that follows: both its text and its picture, which
 * must decode to the same URL as the widget. The finally block stops the beacon handler and clears
 * the beacon-notification flag even when an assertion fails.
 */
package com.Renrivo.android.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.ListView;

import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.BeaconHandler;
import com.Renrivo.android.slitte.widget.WidgetProvider;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renrivo.android.utilities.ble.BleTestSupportKt;
import com.renrivo.android.utilities.ble.UUIDsKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.BackendServer;

/**
 * The QR widget (WidgetProvider, drawn by QRCodeUpdateService) and, near one of the site's beacons (the beacon
 * handler's background scan, NewBeaconManager), the welcome notification with the same QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconWelcomeTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Copies the bitmap's ARGB pixels row by row (the stride is the width) into ZXing's luminance
     * source, binarizes them and reads one QR code; if no code is found, ZXing throws and the test
     * fails.
     */
    private static String decode(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test
    public void widgetShowsTheSitesCodeAndABeaconBringsTheWelcomeNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server even when an assertion inside throws.
        try (BackendServer server = BackendServer.start()) {
            // Bluetooth is turned on before the launcher activity starts, ahead of the beacon scan
            // later in the test.
            BleTestSupportKt.bluetoothOn();
            AppHost host = new AppHost();
            Activity main = host.start(host.launcherIntent());

            // the widget is placed on the home screen
            AppWidgetManager widgets = AppWidgetManager.getInstance(app);
            // Robolectric's shadow creates a widget instance for the provider with this layout;
            // settle then lets the pending work run.
            int widget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
            host.settle();
            ImageView code = shadowOf(widgets).getViewFor(widget).findViewById(R.id.ivQRCodeWidget);
            // The image is filled in asynchronously, so the test polls until the view holds a
            // bitmap instead of asserting right after settle.
            PageCalls.waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
            // The notification must later carry this very same URL, so both QR codes are checked
            // against one literal.
            assertEquals("http://qr.example/qr/?q=77890-12345", decode(((BitmapDrawable) code.getDrawable()).getBitmap()));

            // the data sync brought the site's beacons; the user switches indoor location off and on again in the settings
            host.settleUntil(() -> DBBeaconManager.getInstance().hasBeacons());
            ((SlitteActivity) main).startInternalActivity(SlitteActivity.ACTIVITIES.SETTINGS);
            // settle returns the current activity, which is the settings screen opened just above;
            // its list holds the preferences.
            ListView settings = host.settle().findViewById(android.R.id.list);
            // Two passes: the first tap switches indoor location off, the second switches it on
            // again; the inner loop clicks every item whose title matches.
            for (int tap = 0; tap < 2; tap++) {
                for (int i = 0; i < settings.getAdapter().getCount(); i++) {
                    // String.valueOf turns a null title into the text "null", so preferences
                    // without a title are skipped instead of throwing.
                    if ("Indoor location".equals(String.valueOf(((Preference) settings.getAdapter().getItem(i)).getTitle()))) {
                        settings.performItemClick(null, i, i);
                    }
                }
            }
            // one of the site's beacons comes into range
            BleTestSupportKt.hear(BleTestSupportKt.iBeacon("00:11:22:33:44:66", UUIDsKt.getChaynsBeaconProximityUUID(), 100, 1, -70, null, null));
            // Lets the scan result be handled before polling for the notification.
            host.settle();
            android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
            // The notification appears asynchronously, so the test polls for the one with this id
            // before reading it.
            PageCalls.waitFor(() -> shadowOf(nm).getNotification(4711) != null);
            Notification welcome = shadowOf(nm).getNotification(4711);
            assertEquals(app.getString(R.string.STR_WELCOME_NOTI), welcome.extras.getString(Notification.EXTRA_TEXT));
            // The QR bitmap is stored in the notification's extras under EXTRA_PICTURE, which is
            // where the big-picture style keeps its image.
            assertEquals("http://qr.example/qr/?q=77890-12345", decode((Bitmap) welcome.extras.getParcelable(Notification.EXTRA_PICTURE)));
        } finally {
            // Runs on success and failure alike, so a running scan and the flag below do not carry
            // into later tests.
            BeaconHandler.getInstance().stop();
            SlitteApp.setShowBeaconNoti(false);
        }
    }
}
