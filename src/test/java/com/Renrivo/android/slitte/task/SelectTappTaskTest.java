/*
 * Checks how an OnSelectTapEvent posted on the shared EventBus decides which tapp the app shows.
 * Each test starts a fake BackendServer and the main screen through AppHost. It then posts events
 * through select, which settles the host after posting and returns the activity in front. Finally
 * it reads the URL the found web view last loaded. The tests cover lookup by id, text, position
 * and untyped value, an exclusive tapp opening its own screen, and a sub-tapp opening over its
 * parent while the parent's fragment stays current.
 */
package com.Renrivo.android.slitte.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.ExclusiveActivity;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent.TapEventType;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory;
import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.BackendServer;

/** Selecting a tapp (OnSelectTapEvent, resolved by SelectTappTask against the drawer's tapps) shows it. */
@RunWith(RobolectricTestRunner.class)
public class SelectTappTaskTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Finds the tapp web view under the activity's decor view and returns the page URL that
     * ShadowPageWebView recorded for it.
     */
    private static String page(Activity activity) {
        return ShadowPageWebView.page(AppHost.webView(activity.getWindow().getDecorView()));
    }

    /**
     * Settling after the post lets the work the event starts run before any assertion. The
     * returned activity is main unless a new screen opened, as in the exclusive case.
     */
    private static Activity select(AppHost host, OnSelectTapEvent event) throws Exception {
        EventBus.getInstance().post(event);
        return host.settle();
    }

    @Test
    public void tappIsFoundByIdShowNamePositionOrAnyOfThem() throws Exception {
        // The try-with-resources block closes the backend server even when an assertion fails.
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();

            // Tapp id 30 is the imprint tapp of the backend's menu, as the next assertion shows.
            select(host, new OnSelectTapEvent(30, null, TapEventType.TAPPID, false));
            assertEquals("https://site.example/imprint", page(main));
            select(host, new OnSelectTapEvent("news", null, TapEventType.TEXT));
            assertEquals("https://site.example/news", page(main));
            // the position among the menu's tapps (News, Chat, Imprint), the login entry left out
            select(host, new OnSelectTapEvent(2, null, TapEventType.POSITION, true));
            // Position 2 counts from zero: News is 0, Chat is 1 and Imprint is 2.
            assertEquals("https://site.example/imprint", page(main));
            // a value of unknown kind (a push's tapp, a beacon's action): id, name, shown name or position
            select(host, new OnSelectTapEvent("1", null));
            // News has tapp id 1 (it is tapp 1 in the web view tests), so "1" is taken as an id
            // here rather than as position 1, which would be Chat.
            assertEquals("https://site.example/news", page(main));
            select(host, new OnSelectTapEvent("Imprint", "tab=2"));
            // The second argument becomes the query of the shown page: "tab=2" gives "?tab=2".
            assertEquals("https://site.example/imprint?tab=2", page(main));
            // an unknown tapp changes nothing
            select(host, new OnSelectTapEvent(4711, null, TapEventType.TAPPID, false));
            // The page keeps the previous selection, including its query.
            assertEquals("https://site.example/imprint?tab=2", page(main));
        }
    }

    @Test
    public void exclusiveTappOpensItsOwnScreen() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();

            // With the leading true, tapp 20 (Chat) opens in an ExclusiveActivity, which settle
            // returns, while the main screen still shows News.
            Activity exclusive = select(host, new OnSelectTapEvent(true, 20, null, TapEventType.TAPPID, false));
            assertTrue(exclusive instanceof ExclusiveActivity);
            assertEquals("https://site.example/chat", page(exclusive));
            assertEquals("https://site.example/news", page(main));
        }
    }

    @Test
    public void subTappOfAPageOpensOverItsParent() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            SlitteActivity main = (SlitteActivity) host.startMain();

            // the page of News makes a sub-tapp that stands in the menu in its place (chayns call CREATE_OR_UPDATE_SUBTAPP)
            NewURLFragment news = (NewURLFragment) main.m_navigationManager.getCurrentFragment();
            new ChaynsUIActionFactory(news.getWebView().getChaynsCalls()).createOrUpdateSubTapp(new Gson().fromJson(
                    "{\"tappID\":9001,\"name\":\"Offer\",\"url\":\"https://site.example/offer\",\"replaceParent\":true}", Tapp.class));
            // Selecting Imprint first moves the main screen off News. The last assertion then
            // shows that opening the sub-tapp returns the screen to its parent.
            select(host, new OnSelectTapEvent(30, null, TapEventType.TAPPID, false));

            // The sub-tapp is shown in a WebActivity loading its own URL, not inside the main
            // screen.
            Activity shown = select(host, new OnSelectTapEvent(true, 9001, null, TapEventType.TAPPID, false));
            assertTrue(shown instanceof WebActivity);
            assertEquals("https://site.example/offer", page(shown));
            // assertSame requires the very fragment instance read before, not a recreated News
            // fragment.
            assertSame(news, main.m_navigationManager.getCurrentFragment());
        }
    }
}
