/*
 * Sends chayns calls into the started tapp the way its page does, either as navigations to call
 * URLs or through page.call, and reads back what each callback was answered. Refused cases are
 * checked together: no answer reached the callback, the same activity is still on top, and the
 * tapp's web view still shows its page.
 */
package com.Renrivo.android.slitte.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.List;

/** Chayns calls as URLs (chayns://chaynscall, slitte://chaynscall) from the page, and calls the app refuses. */
@RunWith(RobolectricTestRunner.class)
public class NewChaynsRequestHandlerTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Lets the JSON be written with single quotes inside Java strings: they become double quotes,
     * then the whole text is URL-encoded so it survives as one query value, e.g. {'callback':'cb'}
     * becomes %7B%22callback%22%3A%22cb%22%7D.
     */
    private static String value(String json) throws Exception {
        return URLEncoder.encode(json.replace('\'', '"'), "UTF-8");
    }

    @Test
    public void urlCallIsAnsweredAndRefusedCallsAreNot() throws Exception {
        try (TappPage page = TappPage.start()) {
            // The extra addJSONParam key does not stop the call from being answered.
            assertTrue(page.navigate("chayns://chaynscall?action=45&value=" + value("{'callback':'cb','addJSONParam':7}")));
            assertTrue(page.navigate("slitte://chaynscall?action=45&value=" + value("{'callback':'cb'}")));
            // Both URL schemes reach the same call, so action 45 answers cb twice with the same
            // object.
            assertEquals(List.of("{\"enabled\":false}", "{\"enabled\":false}"), page.answers("cb"));
            Activity main = page.host.top();

            // refused: no action number, no call for the action, a required key missing, a value of the wrong type, no JSON object
            assertTrue(page.navigate("chayns://chaynscall?action=x&value=" + value("{'callback':'cb'}")));
            // navigate above reports the URL as taken even when its action is unusable, but call
            // returns false for a refused call.
            assertFalse(page.call(General.EMPTY, "{'callback':'cb'}"));
            assertFalse(page.call(General.SCAN_QR_CODE, "{'timeout':5}"));
            assertFalse(page.call(General.AUTH_PROVIDER_LOGIN, "{'provider':'Google','callback':'cb'}"));
            assertFalse(page.call(General.SELECT_TAB, "[30]"));
            assertEquals(List.of(), page.answers("cb"));
            // None of the refused calls opened a screen or moved the tapp's web view away from its
            // page.
            assertEquals(main, page.host.top());
            assertEquals("https://site.example/news", com.Renrivo.android.slitte.ShadowPageWebView.page(page.web));
        }
    }
}
