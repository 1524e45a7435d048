package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent.TapEventType;
import com.Renrivo.android.slitte.nlevellist.NLevelItem;
import com.Renrivo.android.slitte.nlevellist.TabWrap;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/**
 * The drawer lists the tapps the user may see: logged out with the login entry (-500) first, which opens the login;
 * logged in without it, and with the tapps of the user's access (UAC) groups.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTappsTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Lists the texts of leaf tapps in adapter order. Section spacers, which have children, are
     * left out.
     */
    static List<String> drawer(Activity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.tabs_listview)).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof NLevelItem) {
                Tab tab = ((TabWrap) ((NLevelItem) adapter.getItem(i)).getWrappedObject()).getTab();
                if (tab.getChilds() == null) {
                    entries.add(tab.getText());
                }
            }
        }
        return entries;
    }

    @Test
    public void drawerListsTheTappsOfTheLoggedOutOrLoggedInUser() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            assertEquals(List.of("Login", "News", "Chat", "Imprint"), drawer(main));

            // the login entry opens the site's login page
            EventBus.getInstance().post(new OnSelectTapEvent(true, -500, null, TapEventType.TAPPID, false));
            host.settle();
            // The login opens outside the app, so it is the last intent handed out, and the main
            // page stays on News.
            Intent login = host.others.get(host.others.size() - 1);
            assertEquals(Intent.ACTION_VIEW, login.getAction());
            // Other parameters follow the prefix. The message shows the whole URL on failure.
            assertTrue(login.getDataString(), login.getDataString().startsWith("https://login.example/?siteId=77890-12345&locationId=60021"));
            assertEquals("https://site.example/news", IntentsReachTappTest.page(main));

            // logged in, the user's data names UAC group 1: its tapp (Team) is listed, the login entry is not
            LoginFlows.signIn(host);
            assertEquals(List.of("News", "Chat", "Team", "Imprint"), drawer(main));
            // Selected by name instead of tapp id.
            EventBus.getInstance().post(new OnSelectTapEvent("team", null, TapEventType.NAME));
            host.settle();
            assertEquals("https://site.example/team", IntentsReachTappTest.page(main));
        }
    }
}
