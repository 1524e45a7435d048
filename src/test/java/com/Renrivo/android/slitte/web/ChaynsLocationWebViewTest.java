/*
 * Tests ChaynsLocationWebView in two places: the site view that SlitteActivity opens for another
 * site, and the in-app SimpleWebActivity. openSite hands createChaynsSiteView a Bundle with the
 * site's URL and id, then settles until the view exists and has loaded a page. The tests use the
 * started app's m_main and m_host from WithStartedApp. They check the view's settings, the
 * position restored on reopening, how back moves through history before closing, a QR result
 * reaching a pending callback, geolocation depending on the permission, and the browser surviving
 * a pause.
 */
package com.Renrivo.android.slitte.web;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.TappPage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A chayns site in the site view of the main screen (as the site search opens it), and in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsLocationWebViewTest extends WithStartedApp {

    private static final String SITE = "https://site.example/other";

    private ChaynsLocationWebView openSite() throws Exception {
        Bundle site = new Bundle();
        site.putString("INTENT_EXTRA_URL_EXTERN", SITE);
        site.putString("INTENT_SITEID", "12345-67890");
        ((SlitteActivity) m_main).createChaynsSiteView(site);
        // A one-element array lets the settle condition's lambda store the view it found, which a
        // plain local variable could not.
        ChaynsLocationWebView[] web = {null};
        // The condition needs both the view and a recorded page; stopping at the view alone would
        // return before anything was loaded.
        m_host.settleUntil(() -> (web[0] = TappPage.find(m_main.getWindow().getDecorView(), ChaynsLocationWebView.class)) != null && ShadowPageWebView.page(web[0]) != null);
        return web[0];
    }

    @Test
    public void siteOpensInTheSiteViewAndAgainAtItsLastPosition() throws Exception {
        ChaynsLocationWebView site = openSite();
        assertEquals(SITE, ShadowPageWebView.page(site));
        WebSettings settings = site.getSettings();
        // The user agent marks this view as "Web", where the main tapp web view reports "App".
        assertTrue(settings.getUserAgentString().endsWith(" chayns/1 (Web; 60021; 77890-12345)"));
        // Unlike the main tapp web view, the site view does not support multiple windows.
        assertFalse(settings.supportMultipleWindows());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

        shadowOf(site).getWebViewClient().doUpdateVisitedHistory(site, SITE + "/page2", false); // the engine, on navigating
        ((SlitteActivity) m_main).closeChaynsSiteView();
        // Reopening after close loads the last visited page2, not the URL passed in the Bundle.
        assertEquals(SITE + "/page2", ShadowPageWebView.page(openSite()));
    }

    @Test
    public void backStepsToTheLastOtherPageThenClosesTheSite() throws Exception {
        ChaynsLocationWebView site = openSite();
        // Two history entries make page2 current with SITE just before it.
        shadowOf(site).pushEntryToHistory(SITE);
        shadowOf(site).pushEntryToHistory(SITE + "/page2");

        m_main.onBackPressed();
        // Advancing the main looper by 200 ms runs the delayed step that the back press posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(SITE, site.copyBackForwardList().getCurrentItem().getUrl());
        // No reload counted means the first back went one history entry back instead of reloading
        // the page.
        assertEquals(0, shadowOf(site).getReloadInvocations());

        m_main.onBackPressed();
        // With no earlier other page left, the second back closes the site view, so none remains
        // under the decor view.
        assertNull(TappPage.find(m_main.getWindow().getDecorView(), ChaynsLocationWebView.class));
    }

    @Test
    public void scannedCodeReachesTheSitesPendingScan() throws Exception {
        ChaynsLocationWebView site = openSite();
        Object[] got = {null};
        // Registering QR_CODE_ADVANCED stands for a scan the page is waiting for. The lambda keeps
        // whatever value it receives.
        site.getChaynsCalls().setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, value -> got[0] = value);
        ((SlitteActivity) m_main).sendQRScannerResult(new Intent().putExtra("INTENT_QR_CODE_RESULT", "CODE-7"));
        assertTrue(new Gson().toJson(got[0]).contains("\"qrCode\":\"CODE-7\""));
        // The callback serves one scan only: it is removed once the code has been delivered.
        assertFalse(site.getChaynsCalls().hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED));
    }

    @Test
    public void siteGetsTheLocationOnlyWithThePermission() throws Exception {
        WebChromeClient chrome = shadowOf(openSite()).getWebChromeClient();
        List<Boolean> allowed = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> allowed.add(allow));
        // The first prompt makes the activity request both location permissions. Answering that
        // request with denial for both makes the prompt's callback get false.
        m_main.onRequestPermissionsResult(shadowOf(m_main).getLastRequestedPermission().requestCode, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}); // the user refuses

        shadowOf(m_main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Once the permissions are granted, the second prompt answers true at once, which gives
        // the list [false, true].
        chrome.onGeolocationPermissionsShowPrompt(SITE, (origin, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(false, true), allowed);
    }

    /** The in-app browser (a location web view of its own) keeps working after a pause: it listens on the buses once. */
    @Test
    public void inAppBrowserLoadsItsPageAndResumesAfterAPause() {
        // setup already creates, starts and resumes the activity, so pause and resume run one more
        // cycle before the page is checked.
        SimpleWebActivity browser = Robolectric.buildActivity(SimpleWebActivity.class,
                new Intent(m_main, SimpleWebActivity.class).putExtra("INTENT_EXTRA_URL_EXTERN", SITE)).setup().pause().resume().get();
        assertEquals(SITE, ShadowPageWebView.page(TappPage.find(browser.getWindow().getDecorView(), ChaynsLocationWebView.class)));
        assertFalse(browser.isFinishing());
    }
}
