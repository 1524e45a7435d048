/*
 * Tests tapp-level calls a page sends through TappPage. These cover an error listener fed by the
 * web view's console, answers to the app going to the background and back, web view options set
 * and read back, and tappAction parameters answered to a callback when the tapp is selected again.
 * Each answer is checked after the step that should cause it.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.ConsoleMessage;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.TappPage;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The calls of ChaynsTappFactory from the page of the started app's tapp. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsTappFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void errorListenerAndVisibilityCallsAnswerWhatHappensToTheTapp() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.ADD_ERROR_LISTENER, "{'listenerName':'chaynsError','callback':'err'}"));
            // Both console errors go through the page's WebChromeClient; only a message starting
            // with the listener name should reach 'err'.
            for (String message : new String[]{"chaynsError: x is undefined", "other: y is undefined"}) {
                shadowOf(page.web).getWebChromeClient().onConsoleMessage(
                        new ConsoleMessage(message, "https://site.example/news", 12, ConsoleMessage.MessageLevel.ERROR));
            }
            assertEquals(List.of("{\"line\":12,\"col\":0,\"sourceId\":\"https://site.example/news\",\"message\":\"chaynsError: x is undefined\"}"),
                    page.answers("err"));

            assertTrue(page.call(General.ON_TAPP_VISIBILITY_CHANGED, "{'callback':'vis'}"));
            // the app goes to the background and comes back
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(page.main);
            InstrumentationRegistry.getInstrumentation().callActivityOnRestart(page.main);
            assertEquals(List.of("{\"tappEvent\":1}", "{\"tappEvent\":0}"), page.answers("vis"));
        }
    }

    @Test
    public void webViewOptionsAreSetAndReadAndTappActionsAnsweredInsteadOfAReload() throws Exception {
        try (TappPage page = TappPage.start()) {
            // color -16777216 is 0xFF000000, opaque black, and mode 2 is the value of
            // View.OVER_SCROLL_NEVER.
            assertTrue(page.call(General.SET_WEBVIEW_OPTIONS, "{'color':-16777216,'mode':2}"));
            assertEquals(View.OVER_SCROLL_NEVER, page.web.getOverScrollMode());
            assertEquals(Color.BLACK, shadowOf(page.web).getBackgroundColor());
            assertTrue(page.call(General.GET_WEBVIEW_OPTIONS, "{'callback':'opt'}"));
            // The read-back answers the same numbers the set call was given.
            assertEquals(List.of("{\"color\":-16777216,\"overScrollMode\":2}"), page.answers("opt"));

            // the tapp is selected anew with a tappAction (a page's or a push's selection)
            assertTrue(page.call(General.SET_TAPP_ACTION_CALLBACK, "{'callback':'act'}"));
            page.call(General.SELECT_TAB, "{'id':1,'params':['tappAction=edit','item=5']}");
            // Each 'key=value' param becomes a property; both sides are parsed, so property order
            // does not matter.
            assertEquals(JsonParser.parseString("{'tappAction':'edit','item':'5'}"), JsonParser.parseString(page.answers("act").get(0)));
            // The page is not reloaded: the web view still shows the same URL.
            assertEquals("https://site.example/news", ShadowPageWebView.page(page.web));
        }
    }
}
