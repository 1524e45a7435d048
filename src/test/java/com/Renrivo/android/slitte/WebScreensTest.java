/*
 * Checks the two screens a page's SHOW_URL call opens, calling the main tapp's JavaScript bridge
 * directly and settling the app to get the new top activity. The first call opens WebActivity with
 * the title and the URL placeholders filled in. The second call, with isFullscreen, opens
 * SimpleWebActivity; its web view client is then given a phone link and a mail link, and a back
 * press finishes it.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.web.SimpleWebActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** The screens a page opens for a URL: WebActivity (a tapp of its own) and SimpleWebActivity (a plain full screen page). */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void pagesOpenTheirUrlInAWebScreenOrAPlainFullScreen() throws Exception {
        // The main screen's tapps are loaded from this server, so it stays open until the end.
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            GeneralCallsInterface bridge = (GeneralCallsInterface) shadowOf(AppHost.webView(main.getWindow().getDecorView()))
                    .getJavascriptInterface(GeneralCallsInterface.NAME);

            // a tapp screen with the title; the URL's placeholders filled in
            bridge.chaynsCall(General.SHOW_URL.getValue(), "{\"url\":\"https://site.example/form?c=##captionbutton=1##"
                    + "&site=##SITEID##&os=##os##&end=##unknown##\",\"title\":\"Form\"}");
            // settle returns the activity now on top, which is the screen the call opened.
            Activity web = host.settle();
            assertTrue(web instanceof WebActivity);
            assertEquals("Form", ((WebActivity) web).getSupportActionBar().getTitle().toString());
            // Worked example: ##captionbutton=1## and ##unknown## become empty, ##SITEID## becomes
            // the site's id and ##os## becomes Android.
            assertEquals("https://site.example/form?c=&site=77890-12345&os=Android&end=",
                    ShadowPageWebView.page(AppHost.webView(web.getWindow().getDecorView())));
            // Finished so the next SHOW_URL's screen, not this one, is on top after settling.
            web.finish();

            // full screen: a plain page with the app's version header; phone and mail links go to their apps
            bridge.chaynsCall(General.SHOW_URL.getValue(), "{\"url\":\"https://site.example/pay\",\"title\":\"Pay\",\"isFullscreen\":true}");
            Activity plain = host.settle();
            assertTrue(plain instanceof SimpleWebActivity);
            assertEquals("Pay", ((SimpleWebActivity) plain).getSupportActionBar().getTitle().toString());
            WebView page = AppHost.webView(plain.getWindow().getDecorView());
            assertEquals("https://site.example/pay", ShadowPageWebView.page(page));
            // The plain page is loaded with the extra header X-mychanys set to 1.
            assertEquals("1", shadowOf(page).getLastAdditionalHttpHeaders().get("X-mychanys"));
            WebViewClient client = shadowOf(page).getWebViewClient();
            // True means the app handled the phone link itself, by starting a dial intent instead
            // of loading it.
            assertTrue(client.shouldOverrideUrlLoading(page, "tel:+4925619850"));
            assertEquals(Intent.ACTION_DIAL, shadowOf(plain).getNextStartedActivity().getAction());
            ((SimpleWebActivity) plain).onPause(); // to the phone app and back
            ((SimpleWebActivity) plain).onResume();
            // The mailto link is split: its address goes into the EXTRA_EMAIL array and its
            // subject query into EXTRA_SUBJECT.
            assertTrue(client.shouldOverrideUrlLoading(page, "mailto:info@example.org?subject=Hello"));
            Intent mail = shadowOf(plain).getNextStartedActivity();
            assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            plain.onBackPressed();
            assertTrue(plain.isFinishing());
        }
    }
}
