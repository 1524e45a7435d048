/*
 * Opens the dialog web app over the started tapp through ChaynsDialogFactory and follows it from
 * loading to closing. open() collects each closing result in m_results. It returns the dialog web
 * view held by the WebDialog singleton, so each test reads and closes that one instance. The tests
 * check the URL and headers the dialog loads, how its content and messages reach the pages, and
 * how its result comes back. They also check that back presses and links are handled without
 * finishing the main screen.
 */
package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The dialog web app over the tapp, as the tapp's dialog factory opens it. */
@RunWith(RobolectricTestRunner.class)
public class WebDialogTest extends WithStartedApp {

    /**
     * Each object the factory hands back when the dialog closes, in order of closing.
     */
    private final List<JsonObject> m_results = new ArrayList<>();

    private ChaynsWebView open(String content) throws Exception {
        // A null content passes a null JSON element instead of parsing anything, which the last
        // test uses to open a dialog that cannot show.
        new ChaynsDialogFactory(m_web.getChaynsCalls()).openDialogWebview(m_results::add, true, false, false, null,
                content == null ? null : JsonParser.parseString(content));
        m_host.settle();
        return WebDialog.getInstance().getWebViewDialog();
    }

    @Test
    public void dialogWebAppShowsItsContentAndAnswersWithItsResult() throws Exception {
        ChaynsWebView dialog = open("{\"dialog\":\"confirm\",\"text\":\"Sure?\"}");
        String url = ShadowPageWebView.page(dialog);
        // Only the fixed parts of the URL are asserted; the color value between colormode and os
        // is left open.
        assertTrue(url, url.startsWith("https://frontend.example/dialog?colormode=0&color=") && url.contains("&os=Android&")
                && url.endsWith("&siteId=77890-12345&AppVersion=1"));
        Map<String, String> headers = ShadowPageWebView.pageHeaders(dialog);
        assertEquals("1", headers.get("X-mychanys"));
        // No sign-in happens in this test, and the dialog page is loaded without an Authorization
        // header.
        assertFalse(headers.containsKey("Authorization"));
        // The content object reaches the dialog page unchanged, as the argument of
        // window.dialog.receiveAppCall.
        assertEquals("javascript:window.dialog.receiveAppCall({\"dialog\":\"confirm\",\"text\":\"Sure?\"});", lastScript(dialog));
        assertTrue(WebDialog.getInstance().isWebDialogIsShown());
        assertEquals(View.VISIBLE, m_main.findViewById(R.id.rlContainer).getVisibility());

        ((WebDialog) shadowOf(dialog).getJavascriptInterface("chaynsMessage")).postMessage("{\"step\":2}");
        // A message the dialog page posts through its chaynsMessage interface is replayed on the
        // tapp's page with target origin '*'.
        assertEquals("javascript:window.postMessage({\"step\":2}, '*')", lastScript(m_web));

        // Closing with buttonType 1 hands exactly that object to the result callback given to
        // open().
        WebDialog.getInstance().dismissWebViewDialog(JsonParser.parseString("{\"buttonType\":1}"), false);
        m_host.settle();
        assertEquals("{\"buttonType\":1}", m_results.get(0).toString());
        assertFalse(WebDialog.getInstance().isWebDialogIsShown());
        // Closing removes the container from the view tree rather than only hiding it, so
        // findViewById finds nothing.
        assertNull(m_main.findViewById(R.id.rlContainer));
    }

    @Test
    public void backClosesTheDialogThroughItsBackHandler() throws Exception {
        ChaynsWebView dialog = open("{\"dialog\":\"info\"}");
        // A one-element array works as a counter the lambda can change, since Java lambdas capture
        // only effectively final locals.
        int[] back = {0};
        dialog.getChaynsCalls().setCallback(ChaynsWebViewCallback.BACK_BUTTON, value -> back[0]++);

        // The back press goes once to the dialog's BACK_BUTTON callback and closes the dialog,
        // while the main activity keeps running.
        m_main.onBackPressed();
        m_host.settle();
        assertEquals(1, back[0]);
        assertFalse(WebDialog.getInstance().isWebDialogIsShown());
        assertNull(m_main.findViewById(R.id.rlContainer));
        assertFalse(m_main.isFinishing());
    }

    /** Links of the dialog leave it (custom tab, dialer); a dialog that could not show (no content) does not block the next. */
    @Test
    public void dialogLinksLeaveItAndAFailedDialogDoesNotBlockTheNext() throws Exception {
        ChaynsWebView dialog = open(null);
        WebViewClient client = shadowOf(dialog).getWebViewClient();
        // The dialog's own page URL stays in the web view (false), while any other link is taken
        // out of it (true).
        assertFalse(client.shouldOverrideUrlLoading(dialog, ShadowPageWebView.page(dialog)));
        assertTrue(client.shouldOverrideUrlLoading(dialog, "https://site.example/terms"));
        Intent tab = shadowOf(m_main).getNextStartedActivity();
        // Web links open in the browser package the assert names, with the link as the intent's
        // data.
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://site.example/terms", tab.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(dialog, "tel:+49123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(m_main).getNextStartedActivity().getAction());
        // Opened with null content, the dialog never counts as shown.
        assertFalse(WebDialog.getInstance().isWebDialogIsShown());

        assertNotNull(open("{\"dialog\":\"info\"}"));
        assertTrue(WebDialog.getInstance().isWebDialogIsShown());
    }
}
