package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.nlevellist.NLevelItem;
import com.Renrivo.android.slitte.nlevellist.TabWrap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/** The start of the app (as StartApp and the README's start command run it) reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Clears the app's static state after the test.
     */
    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void launcherLeadsToTheMainScreenWithTheSitesTappsAndLoadsTheFirst() throws Exception {
        // The server is closed even when an assertion fails.
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();

            assertTrue(main instanceof SlitteActivity);
            ListAdapter drawer = ((ListView) main.findViewById(R.id.tabs_listview)).getAdapter();
            List<String> entries = new ArrayList<>();
            for (int i = 0; i < drawer.getCount(); i++) {
                // Only NLevelItem rows are tapps. Other rows are skipped.
                if (drawer.getItem(i) instanceof NLevelItem) {
                    Tab tab = ((TabWrap) ((NLevelItem) drawer.getItem(i)).getWrappedObject()).getTab();
                    if (tab.getChilds() == null) { // not the spacer of a section
                        entries.add(tab.getText());
                    }
                }
            }
            // the stand-in's tapps (data/chayns/tapps.json) after the login entry of a user not logged in
            assertEquals(List.of("Login", "News", "Chat", "Imprint"), entries);
            // The first tapp of the list, News, is the page loaded at start.
            assertEquals("https://site.example/news", ShadowPageWebView.page(AppHost.webView(main.getWindow().getDecorView())));
        }
    }
}
