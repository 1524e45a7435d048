/*
 * Tests the started app's ChaynsWebView: its settings and user agent, the '##' tokens that loadUrl
 * resolves before loading, native broadcasts and EventBus events forwarded to callbacks the page
 * registered, pull to refresh, back, extra URL parameters and when a reload really loads. Most
 * checks read the URLs or scripts that ShadowPageWebView recorded. Work posted by the app is run
 * with m_host.settle, or settleUntil when a script arrives later.
 */
package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebSettings;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TappPage;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnPushArrivedEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** The tapp's web view of the started app: its settings, URL tokens, the native events for the page, pull-to-refresh, back. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsWebViewTest extends WithStartedApp {

    @Test
    public void tappPageHasTheAppsSettingsAndUserAgent() {
        WebSettings settings = m_web.getSettings();
        // The user agent carries the app's version code and the "App" label, where the site view
        // says "Web".
        assertTrue(settings.getUserAgentString().endsWith(" chayns/" + StaticMethods.getVersionCode(m_main) + " (App; 60021; 77890-12345)"));
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled());
        assertTrue(settings.supportMultipleWindows());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        // Registering the "ChaynsCalls" JavaScript interface is what lets the page make calls into
        // the app.
        assertNotNull(shadowOf(m_web).getJavascriptInterface("ChaynsCalls"));
        assertEquals(NEWS, ShadowPageWebView.page(m_web));
    }

    @Test
    public void tappUrlTokensAreResolvedBeforeThePageLoads() throws Exception {
        List<OnSaveWebButtonMethodEvent> buttons = new ArrayList<>();
        // The anonymous subscriber collects each save-button event that the caption button token
        // posts.
        EventBus.getInstance().register(new Object() {
            @Subscribe
            public void on(OnSaveWebButtonMethodEvent event) {
                buttons.add(event);
            }
        });
        // With this preference set, the ##colormode## token resolves to 1.
        Preferences.setPreference(m_main, "PREF_DARK_MODE_TEST", true);

        m_web.loadUrl(NEWS + "?mode=##colormode####onactivate=tappShown()##&fullheight=1");
        m_host.settle();
        // ##colormode## becomes 1 and the onactivate token is removed, so
        // "?mode=##colormode####onactivate=tappShown()##&fullheight=1" loads as
        // "?mode=1&fullheight=1". fullheight=1 also makes isFullHeight true.
        assertEquals(NEWS + "?mode=1&fullheight=1", ShadowPageWebView.page(m_web));
        assertTrue(m_web.isFullHeight());
        // The onactivate token turns into a script that calls the named function with the events
        // "onLoad,onFocus".
        assertTrue(ShadowPageWebView.scripts(m_web).contains("javascript:tappShown(\"onLoad,onFocus\")"));

        // The caption button token is split at the comma into the decoded text "Edit it" and the
        // method "editNow". These are posted with tab id 1 before loadUrl returns, since no settle
        // comes between.
        m_web.loadUrl(NEWS + "##captionbutton=Edit%20it,editNow##");
        assertEquals("Edit it", buttons.get(0).getHolder().strButtonText);
        assertEquals("editNow", buttons.get(0).getHolder().strMethodeName);
        assertEquals(1, buttons.get(0).getTab().getTappID());

        m_web.loadUrl("https://site.example/menu.pdf");
        // A PDF URL is not loaded directly but through an embedding viewer page, with the PDF's
        // URL as its url parameter.
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://site.example/menu.pdf", ShadowPageWebView.page(m_web));
    }

    @Test
    public void nativeEventsReachThePagesCallbacks() throws Exception {
        IChaynsWebView calls = m_web.getChaynsCalls();
        Map<ChaynsWebViewCallback, Object> got = new EnumMap<>(ChaynsWebViewCallback.class);
        // Five callbacks are registered, and each stores the value it receives under its own type.
        for (ChaynsWebViewCallback type : new ChaynsWebViewCallback[]{ChaynsWebViewCallback.NETWORK_LISTENER, ChaynsWebViewCallback.LOGIN,
                ChaynsWebViewCallback.NFC_RFID, ChaynsWebViewCallback.BLUETOOTH, ChaynsWebViewCallback.FILE_CHOOSER}) {
            calls.setCallback(type, value -> got.put(type, value));
        }

        // A connectivity broadcast with EXTRA_NO_CONNECTIVITY reaches the NETWORK_LISTENER
        // callback as a disconnected response.
        m_main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        EventBus.getInstance().post(new OnLoggedInEvent(false));
        EventBus.getInstance().post(new OnProCardEvent(null, "04A1B2"));
        OnBluetoothDeviceFoundEvent.Device device = new OnBluetoothDeviceFoundEvent.Device("Lamp", "AA:BB:CC:DD:EE:FF", -60);
        EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(device));
        EventBus.getInstance().post(new OnFileUploadResultEvent("stored"));
        // A push has no callback of its own; it is dispatched to the page as a 'chaynsPush'
        // CustomEvent script carrying the push's JSON.
        EventBus.getInstance().post(new OnPushArrivedEvent("{\"text\":\"Hi\"}"));
        m_host.settle();

        assertFalse(((ChaynsNetworkFactory.RegisterNetworkListenerResponse) got.get(ChaynsWebViewCallback.NETWORK_LISTENER)).isConnected());
        assertEquals(false, got.get(ChaynsWebViewCallback.LOGIN));
        assertEquals("04A1B2", got.get(ChaynsWebViewCallback.NFC_RFID));
        assertEquals(device, got.get(ChaynsWebViewCallback.BLUETOOTH));
        assertEquals("stored", got.get(ChaynsWebViewCallback.FILE_CHOOSER));
        // The LOGIN and FILE_CHOOSER callbacks are removed after firing once.
        assertFalse(calls.hasCallback(ChaynsWebViewCallback.LOGIN) || calls.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER));
        assertTrue(ShadowPageWebView.scripts(m_web).stream().anyMatch(s -> s.contains("new CustomEvent('chaynsPush'") && s.contains("chaynsData = {\"text\":\"Hi\"};")));
    }

    /** The page's network listener hears each change of the network that Android broadcasts, once. */
    @Test
    public void pageHearsEachNetworkChange() throws Exception {
        // The bridge is fetched under its NAME from the shadow, so the test calls it just as the
        // page would.
        GeneralCallsInterface bridge = (GeneralCallsInterface) shadowOf(m_web).getJavascriptInterface(GeneralCallsInterface.NAME);
        // The call registers a network listener whose answers go to the page function "net".
        assertTrue(bridge.chaynsCall(General.REGISTER_NETWORK_LISTENER.getValue(), "{\"callback\":\"net\"}"));
        m_host.settle();
        m_main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // A broadcast without the extra counts as connected, so the two broadcasts are two
        // distinct changes.
        m_main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        m_host.settle();
        // The template of one answer: %s is filled with the retVal JSON.
        String answer = "javascript: if (typeof net === 'function') { net({\"retVal\":%s}); }";
        List<String> scripts = ShadowPageWebView.scripts(m_web);
        // one answer per change
        assertEquals(scripts.toString(), 1, Collections.frequency(scripts, String.format(answer, "{\"networkType\":0,\"isConnected\":false}")));
        assertEquals(scripts.toString(), 1, Collections.frequency(scripts, String.format(answer, "{\"networkType\":4,\"isConnected\":true}"))); // Robolectric's: EDGE
    }

    /** A page that listens for access token changes gets the app's global information again when the token is renewed. */
    @Test
    public void renewedTokenHandsTheListeningPageTheNewGlobalInformation() throws Exception {
        LoginManager login = LoginManager.getInstance();
        LoginFlows.signIn(m_host);
        // The web view is looked up again after sign-in, and the later checks read that instance's
        // scripts.
        m_web = TappPage.find(m_main.getWindow().getDecorView(), ChaynsWebView.class);
        GeneralCallsInterface bridge = (GeneralCallsInterface) shadowOf(m_web).getJavascriptInterface(GeneralCallsInterface.NAME);
        // enabled true subscribes the page function tokenChanged to changes of the access token.
        assertTrue(bridge.chaynsCall(General.ACCESSTOKEN_STATUS_CHANGED.getValue(), "{\"enabled\":true,\"callback\":\"tokenChanged\"}"));
        m_host.settle();

        login.renewWebToken(true);
        String[] script = {null};
        // settleUntil keeps settling until some recorded script calls tokenChanged.
        m_host.settleUntil(() -> (script[0] = ShadowPageWebView.scripts(m_web).stream().filter(s -> s.contains("tokenChanged(")).findFirst().orElse(null)) != null);
        // indexOf("({") + 1 points at the '{' and lastIndexOf("})") + 1 just past the matching
        // '}', so the substring is exactly the JSON argument.
        JsonObject user = JsonParser.parseString(script[0].substring(script[0].indexOf("({") + 1, script[0].lastIndexOf("})") + 1))
                .getAsJsonObject().getAsJsonObject("retVal").getAsJsonObject("AppUser");
        assertTrue(user.get("IsLoggedIn").getAsBoolean());
        assertEquals("Anna", user.get("FirstName").getAsString());
        // The page receives the renewed token, not the one it had before.
        assertEquals(login.getWebToken(), user.get("TobitAccessToken").getAsString());
    }

    @Test
    public void pullToRefreshReloadsTheTappWithoutCache() throws Exception {
        // The web view sits inside the swipe-to-refresh container, which is what onRefresh is
        // called on.
        ChaynsSwipeToRefreshWebView refresh = (ChaynsSwipeToRefreshWebView) m_web.getParent();
        // A URL parameter stored for tapp 1 is appended on refresh and then cleared.
        SlitteApp.addTappURLParam(1, "ref=push");
        // A back button callback is set so the test can see that the refresh drops it.
        m_web.getChaynsCalls().setCallback(ChaynsWebViewCallback.BACK_BUTTON, value -> { });

        // The refresh reloads without cache, appends "?ref=push" and drops the BACK_BUTTON
        // callback before the next page registers its own.
        refresh.onRefresh();
        assertTrue(refresh.isRefreshing());
        assertFalse(m_web.getChaynsCalls().hasCallback(ChaynsWebViewCallback.BACK_BUTTON));
        assertEquals(WebSettings.LOAD_NO_CACHE, m_web.getSettings().getCacheMode());
        assertEquals(NEWS + "?ref=push", ShadowPageWebView.page(m_web));
        assertNull(SlitteApp.getTappURLParam(1));

        m_host.settle();
        shadowOf(m_web).getWebChromeClient().onProgressChanged(m_web, 100); // the engine: page complete
        assertFalse(refresh.isRefreshing());
        // The end of the page load stops refreshing and restores LOAD_DEFAULT.
        assertEquals(WebSettings.LOAD_DEFAULT, m_web.getSettings().getCacheMode());
    }

    @Test
    public void backGoesToThePageBeforeTheHistory() {
        int[] pressed = {0};
        // registerBackButtonClick installs the page's BACK_BUTTON callback, which counts presses.
        new ChaynsUIFactory(m_web.getChaynsCalls(), ChaynsUIFactory.WebviewType.MAIN_WEBVIEW).registerBackButtonClick(value -> pressed[0]++);
        shadowOf(m_web).pushEntryToHistory(NEWS);
        shadowOf(m_web).pushEntryToHistory(NEWS + "/2");

        // While the page handles back, the press goes to its callback and the web history is not
        // touched.
        m_main.onBackPressed();
        assertEquals(1, pressed[0]);
        assertEquals(0, shadowOf(m_web).getGoBackInvocations());

        m_web.getChaynsCalls().removeCallback(ChaynsWebViewCallback.BACK_BUTTON);
        // Without the callback, back falls through to the web history's goBack, and the activity
        // stays open.
        m_main.onBackPressed();
        assertEquals(1, shadowOf(m_web).getGoBackInvocations());
        assertFalse(m_main.isFinishing());
    }

    /** Extra parameters of a tapp come with one separator, once. */
    @Test
    public void extraUrlParametersAreJoinedOnceWithOneSeparator() {
        m_web.setAdditionalParams("?a=b");
        // The page has no query, so "?a=b" is appended as it is. checkReload loads the page and
        // clears tapp 1's stored parameter.
        m_web.checkReload();
        assertEquals(NEWS + "?a=b", ShadowPageWebView.page(m_web));
        assertNull(SlitteApp.getTappURLParam(1));

        m_web.setAdditionalParams("&c=d");
        // The URL already has "?x=1", so the added "&c=d" joins with a single separator, giving
        // "?x=1&c=d".
        m_web.loadUrl(NEWS + "?x=1");
        assertEquals(NEWS + "?x=1&c=d", ShadowPageWebView.page(m_web));
        // The parameter is cleared by hand so that it is not left stored for tapp 1.
        SlitteApp.removeTappURLParam(1);
    }

    /** A loaded tapp reloads only for its stored callbacks, a ##refresh## marker or when forced. */
    @Test
    public void reloadRunsStoredCallbacksElseOnlyWhenAllowed() throws Exception {
        SlitteApp.addTappCallback(1, "cbA");
        SlitteApp.addTappCallback(1, "cbB");
        // With callbacks stored, reload runs them as one script instead of reloading the page, and
        // then clears them.
        m_web.reload();
        assertEquals("javascript:cbA();cbB()", lastScript(m_web));
        assertNull(SlitteApp.getTappCallbacks(1));

        // With no callbacks and no force flag, reload loads nothing, so the last loaded URL is
        // still the callback script.
        m_web.reload();
        assertEquals("javascript:cbA();cbB()", shadowOf(m_web).getLastLoadedUrl());

        m_web.setForceReloadOnNextLoad(true);
        // The force flag makes the next reload load the tapp's URL itself.
        m_web.reload();
        assertEquals(NEWS, shadowOf(m_web).getLastLoadedUrl());
    }

    /** A tapp that connects Facebook still runs what its caller wanted after the load (e.g. dropping used parameters). */
    @Test
    public void facebookConnectTappRunsTheCallersAfterLoad() {
        boolean[] done = {false};
        // The runnable has already run when loadUrl returns, with no settle in between, and the
        // loaded URL still begins with the tapp's URL.
        m_web.loadUrl(NEWS + "##facebookconnect##", () -> done[0] = true);
        assertTrue(shadowOf(m_web).getLastLoadedUrl().startsWith(NEWS));
        assertTrue(done[0]);
    }
}
