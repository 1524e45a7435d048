/*
 * Calls the WebViewClient of the started app's tapp web view directly. Page start and finish
 * switch the placeholder, the web view's alpha and the Tab's loaded flag. A "##documentready##"
 * load injects ChaynsDocumentReady followed by the stored tapp callbacks. A load error shows the
 * error screen, which reloads on a tap. shouldOverrideUrlLoading sorts call URLs, dial, mail and
 * other schemes from plain web links, and shouldInterceptRequest answers known files from local
 * resources.
 */
package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** The tapp's page on its way in the started app: start and finish, errors, where its links go, its cached resources. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsWebViewClientTest extends WithStartedApp {

    private WebViewClient client() {
        return shadowOf(m_web).getWebViewClient();
    }

    private View placeholder() {
        // The placeholder container covers the page while it loads, and the error screen is tapped
        // through it.
        return m_main.findViewById(R.id.rlTappPlaceholderContainer);
    }

    @Test
    public void pageStartsBehindItsPlaceholderAndFinishesWithHeaderPadding() {
        // The web view's tag holds the Tab of the tapp it shows.
        Tab tab = (Tab) m_web.getTag();
        client().onPageStarted(m_web, NEWS, null);
        assertEquals(View.VISIBLE, placeholder().getVisibility());
        // Alpha 0 keeps the half-loaded page invisible behind the placeholder.
        assertEquals(0f, m_web.getAlpha(), 0f);
        assertFalse(tab.isUrlLoaded());

        client().onPageFinished(m_web, NEWS);
        assertTrue(tab.isUrlLoaded());
        // The finish injects a script that pads the body's top by the action bar height, so the
        // page starts below the header.
        assertTrue(ShadowPageWebView.scripts(m_web).contains("javascript:(function() { document.body.style.cssText += 'padding-top:"
                + ActionBarManager.getActionBarHeightForWebView() + "px !important';})()"));
        // The placeholder is hidden only after a delay, so the looper is advanced 1100 ms before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, placeholder().getVisibility());
        assertEquals(1f, m_web.getAlpha(), 0f);
    }

    @Test
    public void loadedPageGetsDocumentReadyAndTheStoredTappCallbacks() throws Exception {
        // Two callbacks are stored for tapp 1, the News tapp shown here.
        SlitteApp.addTappCallback(1, "cbA");
        SlitteApp.addTappCallback(1, "cbB");
        m_web.loadUrl(NEWS + "##documentready##");
        m_host.settle();

        List<String> scripts = ShadowPageWebView.scripts(m_web);
        String ready = scripts.stream().filter(s -> s.startsWith("javascript:ChaynsDocumentReady(")).findFirst().get();
        // The JSON argument is cut from just after the first '(' up to the last character, the
        // closing ')'.
        JsonObject info = JsonParser.parseString(ready.substring(ready.indexOf('(') + 1, ready.length() - 1)).getAsJsonObject();
        assertEquals("77890-12345", info.getAsJsonObject("AppInfo").get("SiteID").getAsString());
        assertEquals("News", info.getAsJsonObject("AppInfo").getAsJsonObject("CurrentTapp").get("Name").getAsString());
        assertFalse(info.getAsJsonObject("AppUser").get("IsLoggedIn").getAsBoolean());
        assertEquals("Android", info.getAsJsonObject("Device").get("OS").getAsString());
        // The stored callbacks run joined by ';' in one script after the document-ready script,
        // and are then cleared.
        assertTrue(scripts.indexOf("javascript:cbA();cbB()") > scripts.indexOf(ready));
        assertNull(SlitteApp.getTappCallbacks(1));
    }

    @Test
    public void failedLoadShowsTheErrorScreenWhichReloadsOnATap() {
        client().onReceivedError(m_web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", NEWS);
        assertFalse(((Tab) m_web.getTag()).isUrlLoaded());
        assertEquals(View.VISIBLE, m_main.findViewById(R.id.tvTappError).getVisibility());
        assertEquals(View.VISIBLE, m_main.findViewById(R.id.itvTappErrorIcon).getVisibility());

        placeholder().performClick(); // a tap on the error screen loads the tapp again
        // 1500 ms lets the reload and its delayed steps finish before the error views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, m_main.findViewById(R.id.tvTappError).getVisibility());
        assertTrue(((Tab) m_web.getTag()).isUrlLoaded());
    }

    @Test
    public void linksGoToTheCallsTheDialerMailOrTheSystem() throws Exception {
        // A call URL carries the action's number and a URL-encoded JSON value naming the page
        // callback btState.
        String call = "chayns://chaynscall?action=" + General.BLUETOOTH_ENABLED.getValue() + "&value=" + Uri.encode("{\"callback\":\"btState\"}");
        assertTrue(client().shouldOverrideUrlLoading(m_web, call));
        m_host.settle();
        // After settling, the page gets a script that calls btState with a retVal holding an
        // enabled field.
        assertTrue(ShadowPageWebView.scripts(m_web).stream().anyMatch(s -> s.contains("btState(") && s.contains("\"retVal\":{\"enabled\":")));

        // tel: opens the dialer (ACTION_DIAL) with the number, without placing a call.
        assertTrue(client().shouldOverrideUrlLoading(m_web, "tel:+49123"));
        Intent dial = shadowOf(m_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49123", dial.getDataString());

        // mailto: becomes an ACTION_SEND intent, with the address and subject taken from the link.
        assertTrue(client().shouldOverrideUrlLoading(m_web, "mailto:info@site.example?subject=Hi"));
        Intent mail = shadowOf(m_main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@site.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Any other scheme is handed to the system with the link unchanged as the intent's data.
        assertTrue(client().shouldOverrideUrlLoading(m_web, "market://details?id=app"));
        assertEquals("market://details?id=app", shadowOf(m_main).getNextStartedActivity().getDataString());

        // A plain web link returns false, so the web view loads it itself and no activity starts.
        assertFalse(client().shouldOverrideUrlLoading(m_web, "https://other.example/page"));
        assertNull(shadowOf(m_main).getNextStartedActivity());
    }

    @Test
    public void cachedResourcesAreAnsweredFromResourceServiceFiles() throws Exception {
        // A known file name is answered from a local file with a JavaScript MIME type. Any other
        // name gets null and loads from the network.
        WebResourceResponse js = client().shouldInterceptRequest(m_web, "https://frontend.example/js/chayns.min.js");
        assertEquals("application/javascript", js.getMimeType());
        assertEquals("window.chaynsCached = true;\n", new String(js.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(client().shouldInterceptRequest(m_web, "https://frontend.example/js/other.js"));
    }

    /** A page that could only come from the cache is loaded again from the network. */
    @Test
    public void pageFromTheCacheOnlyIsLoadedAgain() {
        // LOAD_CACHE_ONLY marks the finished page as one that could only have come from the cache.
        m_web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        client().onPageFinished(m_web, NEWS + "/offline");
        assertEquals(NEWS + "/offline", ShadowPageWebView.page(m_web));
        // The default cache mode is restored so the rest of the run is not left cache-only.
        m_web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
