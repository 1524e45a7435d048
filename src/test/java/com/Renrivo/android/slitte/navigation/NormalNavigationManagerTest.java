package com.Renrivo.android.slitte.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent.TapEventType;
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

    private static void select(AppHost host, int tappId) throws Exception {
        EventBus.getInstance().post(new OnSelectTapEvent(tappId, null, TapEventType.TAPPID, false));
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
            assertEquals(List.of(news, imprint), fragments);
            assertTrue(news.isHidden());
            assertFalse(imprint.isHidden());

            // the menu is built anew (login, sync): the tapps are the same, so are their fragments
            EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
            host.settle();
            select(host, 1);
            assertSame(news, navigation.getCurrentFragment());
            assertEquals(List.of(news, imprint), main.getSupportFragmentManager().getFragments());
            assertTrue(imprint.isHidden());

            // the site dropped the Imprint: its fragment and web view go
            TabManager.getINSTANCE().saveResponse(new Gson().fromJson("{\"success\":true,\"timestamp\":1700000400,\"data\":["
                    + "{\"id\":1,\"type\":1,\"showName\":\"News\",\"url\":\"https://site.example/news\"}]}", TappsResponse.class), true);
            EventBus.getInstance().post(new OnTabsChangedEvent(true, false));
            host.settle();
            assertEquals(List.of(news), main.getSupportFragmentManager().getFragments());
        }
    }

    @Test
    public void clearedManagerStartsAnew() {
        BaseNavigationManager before = BaseNavigationManager.getINSTANCE();
        before.clearINSTANCE(); // a reset of the app's data (developer settings) before the restart

        BaseNavigationManager after = BaseNavigationManager.getINSTANCE();
        assertNotSame(before, after);
        assertNull(after.getCurrentFragment());
    }
}
