/*
 * Follows a tap on a beacon notification through BeaconNotiBroadcastReceiver, and a connectivity
 * broadcast, to the page. The process lifecycle is driven by hand. It is stopped before the first
 * tap, so the receiver starts the splash screen, whose intent the test then starts through
 * AppHost. It is started again before the second tap, so that tap switches the tapp on the open
 * main screen. The private page helper reads the URL an activity's web view last loaded, or null
 * while no web view is shown.
 */
package com.Renrivo.android.slitte.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/** A tap on the beacon notification opens the app at its tapp; a change of the network reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTapAndConnectivityTest {

    @Rule
    public final AppReset reset = new AppReset();

    private final Application m_app = RuntimeEnvironment.getApplication();

    /**
     * Builds the broadcast a notification tap sends: the receiver's action, notification action 1
     * and the tapp id as the parameter.
     */
    private Intent beaconTap(String tapp) {
        return new Intent(m_app, BeaconNotiBroadcastReceiver.class).setAction(BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI)
                .putExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION, 1)
                .putExtra(BeaconNotiBroadcastReceiver.INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM, tapp);
    }

    @Test
    public void beaconTapOpensTheTappAndTheNetworkChangeIsToldToThePage() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            // the process lifecycle as Android reports it (Robolectric attaches ProcessLifecycleOwner only to the
            // first test's app): in the background until the main screen starts
            LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
            // ON_STOP marks the process as in the background, the state in which the tap has to go
            // through the splash screen.
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            // the tap opens it through the launcher screen, at the beacon's tapp
            m_app.sendBroadcast(beaconTap("30"));
            // Idling the main looper delivers the broadcast to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(m_app).getNextStartedActivity();
            assertEquals(SlitteSplashScreenActivity.class.getName(), open.getComponent().getClassName());
            // The started intent is only recorded, so the test starts it itself.
            host.start(open);
            // Moved to the foreground before the main screen settles, as it would be once a screen
            // is visible.
            process.handleLifecycleEvent(Lifecycle.Event.ON_START);
            // Waits until a web view shows a page and the tapps are synced, so the URL below
            // belongs to the selected tapp.
            Activity main = host.settleUntil(() -> page(host.top()) != null && AppHost.synced());
            ChaynsWebView page = (ChaynsWebView) AppHost.webView(main.getWindow().getDecorView());
            assertEquals("https://site.example/imprint", ShadowPageWebView.page(page));

            // in the foreground: the tapp is selected at once
            m_app.sendBroadcast(beaconTap("1"));
            // Waits until the shown page changes away from the first tapp's.
            host.settleUntil(() -> !page(main).endsWith("imprint"));
            // The web view is looked up again, because the tapp now shown may sit in another web
            // view.
            page = (ChaynsWebView) AppHost.webView(main.getWindow().getDecorView());
            assertEquals("https://site.example/news", ShadowPageWebView.page(page));

            // network changes: the best connected network (Wi-Fi before LTE), or none
            List<String> told = new ArrayList<>();
            // Each network response is stored as Gson JSON, so the asserts compare exact strings.
            page.getChaynsCalls().setCallback(ChaynsWebViewCallback.NETWORK_LISTENER, response -> told.add(new Gson().toJson(response)));
            ConnectivityManager connectivity = m_app.getSystemService(ConnectivityManager.class);
            // LTE mobile and Wi-Fi are both reported connected, so the app has to choose one.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true));
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.settle();
            // With both connected the page gets networkType 16, the value that goes with Wi-Fi
            // winning over LTE.
            assertEquals("{\"networkType\":16,\"isConnected\":true}", told.get(told.size() - 1));
            // EXTRA_NO_CONNECTIVITY overrides the networks the shadow still lists as connected:
            // type 0, not connected.
            m_app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
            host.settle();
            assertEquals("{\"networkType\":0,\"isConnected\":false}", told.get(told.size() - 1));
        }
    }

    /**
     * Null while the activity shows no web view, which the settleUntil condition above relies on.
     */
    private static String page(Activity activity) {
        WebView web = AppHost.webView(activity.getWindow().getDecorView());
        return web == null ? null : ShadowPageWebView.page(web);
    }
}
