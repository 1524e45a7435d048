/*
 * Drives the main screen's BaseNavigationManager through tapp selections posted on the EventBus
 * and through data syncs. It then checks the fragments held by the support FragmentManager.
 * Fragments are compared by identity to show they are reused, and the WebView's loaded page shows
 * when one is rebuilt. Each helper posts an event and then settles the host, so the activity has
 * acted before the assertions run. The last test clears the singleton without starting an
 * activity.
 */
package com.Renrivo.android.slitte.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.LoginFlows;
import com.Renrivo.android.slitte.PageCalls;
import com.Renrivo.android.slitte.ShadowPageWebView;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent.TapEventType;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.BackendServer;

/** The main screen's navigation: one fragment per tapp, the selected one shown, kept while its tapp exists. */
@RunWith(RobolectricTestRunner.class)
public class NormalNavigationManagerTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Selects by tapp id; the extra argument is null and the flag is false.
     */
    private static void select(AppHost host, int tappId) throws Exception {
        EventBus.getInstance().post(new OnSelectTapEvent(tappId, null, TapEventType.TAPPID, false));
        host.settle();
    }

    private static final String NEWS = "{\"id\":1,\"type\":1,\"showName\":\"News\",\"url\":\"https://site.example/news\"}";
    private static final String IMPRINT = "{\"id\":30,\"type\":128,\"showName\":\"Imprint\",\"url\":\"https://site.example/imprint\"}";

    /** A data sync brings these tapps. */
    private static void sync(AppHost host, String tapps) throws Exception {
        // The success flag and timestamp around the data make the JSON read as a whole tapps
        // response.
        TabManager.getINSTANCE().saveResponse(new Gson().fromJson("{\"success\":true,\"timestamp\":1700000400,\"data\":[" + tapps + "]}",
                TappsResponse.class), true);
        EventBus.getInstance().post(new OnTabsChangedEvent(true, false));
        host.settle();
    }

    @Test
    public void oneFragmentPerTappKeptWhileItsTappExists() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            SlitteActivity main = (SlitteActivity) host.startMain();
            BaseNavigationManager navigation = main.m_navigationManager;
            Fragment news = navigation.getCurrentFragment();
            select(host, 30);
            Fragment imprint = navigation.getCurrentFragment();
            List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
            // Exactly two fragments, in the order they were selected: selecting Imprint added its
            // fragment and hid, but kept, the one for News.
            assertEquals(List.of(news, imprint), fragments);
            assertTrue(news.isHidden());
            assertFalse(imprint.isHidden());

            // the menu is built anew (login, sync): the tapps are the same, so are their fragments
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
            host.settle();
            select(host, 1);
            // assertSame shows that the rebuild kept the News fragment object instead of making a
            // new one.
            assertSame(news, navigation.getCurrentFragment());
            assertEquals(List.of(news, imprint), main.getSupportFragmentManager().getFragments());
            assertTrue(imprint.isHidden());

            // the site dropped the Imprint: its fragment and web view go
            sync(host, NEWS);
            // Only News remains, so the Imprint fragment was removed from the manager.
            assertEquals(List.of(news), main.getSupportFragmentManager().getFragments());

            // the site changed the shown tapp: the same tapp shows again, anew
            sync(host, NEWS + "," + IMPRINT);
            select(host, 30);
            // Only the Imprint URL changes, to imprint2. The replace includes the closing quote,
            // so the id and name stay the same.
            sync(host, NEWS + "," + IMPRINT.replace("imprint\"", "imprint2\""));
            assertEquals("https://site.example/imprint2", page(host));
        }
    }

    /**
     * Finds the WebView under the top activity's decor view and returns the page ShadowPageWebView
     * recorded for it. It returns null while there is no WebView yet.
     */
    private static String page(AppHost host) {
        WebView web = AppHost.webView(host.top().getWindow().getDecorView());
        return web != null ? ShadowPageWebView.page(web) : null;
    }

    @Test
    public void reopenedAppShowsTheLastTapp() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            select(host, 30);
            host.leave(main); // back: the main screen ends, the app's process stays
            host.start(host.launcherIntent());
            // The new main screen loads its page after it starts, so the test waits until a page
            // exists.
            host.settleUntil(() -> page(host) != null);
            // Imprint, the last tapp selected, is shown instead of the first tapp.
            assertEquals("https://site.example/imprint", page(host));
        }
    }

    @Test
    public void syncWithoutTheShownTappShowsTheFirstTapp() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            // The login happens before the app starts, so the first sync already includes Team for
            // the user's group.
            PageCalls.login(LoginFlows.ALIAS, LoginFlows.PASSWORD);
            AppHost host = new AppHost();
            host.startMain();
            select(host, 21); // Team, for the site's UAC group 1 (the user's)
            assertEquals("https://site.example/team", page(host));

            LoginManager.getInstance().logout(false); // the settings screen's logout: the tapps without Team
            LoginFlows.drain();
            // The switch back to News follows the logout's sync, so the test waits until that page
            // is loaded.
            host.settleUntil(() -> "https://site.example/news".equals(page(host)));
            assertEquals("https://site.example/news", page(host));
        }
    }

    @Test
    public void clearedManagerStartsAnew() {
        BaseNavigationManager before = BaseNavigationManager.getINSTANCE();
        // After clearINSTANCE, getINSTANCE returns a new manager that has no current fragment.
        before.clearINSTANCE(); // a reset of the app's data (developer settings) before the restart

        BaseNavigationManager after = BaseNavigationManager.getINSTANCE();
        assertNotSame(before, after);
        assertNull(after.getCurrentFragment());
    }
}
