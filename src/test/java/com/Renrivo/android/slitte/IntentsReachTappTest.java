package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.BackendServer;

/**
 * The intents that open the app from outside (deep links, shortcuts, push notifications, the QR code widget, beacon
 * notifications) go through the launcher to the main screen, which shows the tapp they name.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentsReachTappTest {

    @Rule
    public final AppReset reset = new AppReset();

    private final Application m_app = RuntimeEnvironment.getApplication();

    /**
     * The URL of the page that the activity's web view shows.
     */
    static String page(Activity activity) {
        return ShadowPageWebView.page(AppHost.webView(activity.getWindow().getDecorView()));
    }

    /** The intent as Android delivers it: resolved through the manifest's intent filters. */
    private Intent resolved(Intent intent) {
        // resolveActivity returns null when no intent filter matches, so an intent the manifest
        // doesn't take fails here with a NullPointerException.
        ActivityInfo info = m_app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Naming the resolved component makes the intent explicit while keeping its action and
        // data, as the system delivers it.
        return intent.setClassName(info.packageName, info.name);
    }

    @Test
    public void deepLinksAndShortcutsSelectTheirTapp() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            assertEquals("https://site.example/news", page(main));

            // pinned shortcut of a tapp (ShortcutBuilder: implicit chayns-<site>://selectTapp?TappID=)
            Activity shown = host.start(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("chayns-77890-12345://selectTapp?TappID=30"))));
            // The link must reach the running main screen, not a new instance of it.
            assertSame(main, shown);
            assertEquals("https://site.example/imprint", page(main));

            // shortcut of older Androids: the tapp as extra of the launcher
            host.start(new Intent(m_app, SlitteSplashScreenActivity.class).putExtra("PREF_LAST_SELECTED_TAPP", 1));
            assertEquals("https://site.example/news", page(main));

            // deep link with a target: the tapp reloads with the target's parameters
            host.start(ShortcutBuilder.createIntent(SlitteApp.getSiteID(), 30, Uri.parse("/imprint?lang=en")));
            assertEquals("https://site.example/imprint?lang=en", page(main));
        }
    }

    @Test
    public void pushQrCodeAndBeaconIntentsReachTheirScreen() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();

            // a tapped notification (PushProcessorService): the tapp of the push
            host.start(new Intent(m_app, SlitteSplashScreenActivity.class)
                    .setAction(SlitteSplashScreenActivity.SPLASH_INTENT_NOTIFICATION).putExtra("tappId", "30"));
            assertEquals("https://site.example/imprint", page(main));

            // the QR code widget (QRCodeUpdateService): the pay-by-app card with the code and the name
            Activity card = host.start(new Intent(m_app, SlitteSplashScreenActivity.class)
                    .setAction(SlitteSplashScreenActivity.SPLASH_INTENT_QR_CODE)
                    .putExtra(PayByAppCardActivity.INTENT_QR_CODE_DATA, new byte[]{(byte) 0x89, 'P', 'N', 'G'})
                    .putExtra(PayByAppCardActivity.INTENT_USERNAME_DATA, "Anna Berg"));
            assertTrue(card instanceof PayByAppCardActivity);
            assertEquals("Anna Berg", ((TextView) card.findViewById(R.id.tvQRCodeUserName)).getText().toString());
            // The card is left so that the main screen is the top activity again before the beacon
            // step.
            host.leave(card);

            // a beacon notification tapped while the app is in the background: the launcher, then the tapp
            host.controller(main).pause().stop();
            // One second is past those 700 ms, so the process counts as stopped.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the process counts as stopped 700 ms after its last activity
            assertFalse(SlitteApp.isActivityInForground());
            // Action 1 names its tapp by title in the parameter; the check below expects the news
            // page.
            m_app.sendBroadcast(new Intent(m_app, BeaconNotiBroadcastReceiver.class)
                    .putExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION, 1)
                    .putExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM, "News"));
            host.settle();
            // The tapp switch shows once the main screen is back in the foreground.
            host.controller(main).restart().resume();
            host.settle();
            assertEquals("https://site.example/news", page(main));
        }
    }

    /** A card that Android hands the main screen (NFC foreground dispatch, while a page wants cards) reaches the page's NFC callbacks. */
    @Test
    public void nfcCardReachesThePagesCallbacks() throws Exception {
        // Both the shadow's hardware flag and the package manager's NFC feature are set. Without
        // the feature, NfcAdapter.getDefaultAdapter returns null.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(m_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.NFC_CALLBACK_RFID, "{'callback':'rfid'}"));
            assertTrue(page.call(General.NFC_CALLBACK_PERSONID, "{'callback':'person'}"));
            assertTrue(page.call(General.NFC_SCAN_CARD_RECOGNITION, "{'callback':'card'}"));
            ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(page.main));
            // Foreground dispatch is on for the main screen once the page has asked for cards.
            assertSame(page.main, nfc.getEnabledActivity());

            // Sending the dispatch's pending intent is what Android does when a tag comes near.
            // The id bytes 0x04, 0xA1, 0xB2 reach the page as the upper-case hex string "04A1B2".
            nfc.getIntent().send(page.main, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                    .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2}));
            page.host.settle();
            assertEquals(List.of("\"04A1B2\""), page.answers("rfid"));
            assertEquals(List.of("\"04A1B2\""), page.answers("person")); // no account lookup: the RFID
            // Card recognition answers with the connection state, not with the id.
            assertEquals(List.of("{\"connected\":true}"), page.answers("card"));
        }
    }
}
