/*
 * Runs the app against a BackendServer and checks what TabManager keeps from the data sync: the
 * saved tapps and timestamp, the id lookups, the suffix bubble in the drawer, the badge broadcast
 * and the launcher shortcuts built from favourites. The second test starts with no server and
 * checks that the tapps bundled with the app fill the menu. The helpers find a drawer row by its
 * tapp id in the ListView's adapter instead of relying on fixed positions, because group and login
 * entries shift the rows.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.nlevellist.NLevelItem;
import com.Renrivo.android.slitte.nlevellist.TabWrap;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;

/** TabManager keeps what the data sync brings: tapps, suffixes (menu and app badges) and the favourites for shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class TappsFromDataSyncTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void syncedTappsAndSuffixesFillTheMenuLookupsBadgesAndFavouriteShortcuts() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            Activity main = host.startMain();
            TabManager tabs = TabManager.getINSTANCE();

            // stored with the sync's timestamp, for the next start
            assertEquals(1700000300, tabs.getTimestamp());
            // The tapps are also written to preferences, so they exist on the next start before
            // any sync.
            assertNotNull(Preferences.getPreference(main, "PREF_SAVED_TAPPS", null));
            assertEquals(List.of(1, 20, 21, 30), tabs.getTappIds());
            // getTapp with a number looks up by tapp id; the first test in the other file looks up
            // by internal name.
            assertEquals("Chat", tabs.getTapp(20).getText());
            assertEquals(3, tabs.getTappsFlat().size());

            // suffixes: the bubble of "News" in the menu; the app icon's badge (3 messages + 1 icon) on the next
            // suffix sync (as a push asks for it)
            ListView drawer = main.findViewById(R.id.tabs_listview);
            // The row for tapp 1, News, shows the suffix count that the sync delivered.
            TextView bubble = row(drawer, 1).findViewById(R.id.tvTappSuffixBubbleText);
            assertEquals("3", bubble.getText().toString());
            // Asks the data service for the suffixes directly, and settle lets that request finish
            // before the broadcasts are read.
            main.startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Suffixes, 0));
            host.settle();
            List<Intent> badges = shadowOf(main.getApplication()).getBroadcastIntents();
            // The last broadcast is the one from this request. Its badge_count of 4 is the 3
            // messages plus the 1 on the icon.
            assertEquals(4, badges.get(badges.size() - 1).getIntExtra("badge_count", -1));

            // favourites: the tapps chosen most, as the app's launcher shortcuts (with their icons; the stand-in's have none)
            tabs.getTapp(1).setIcon("fa-home");
            tabs.getTapp(30).setIcon("fa-info");
            // Imprint is chosen once and News twice, with a settle after each click, so News ranks
            // above Imprint in the favourites.
            click(drawer, 30);
            click(drawer, 1);
            host.settle();
            click(drawer, 1);
            host.settle();
            List<String> favourites = new ArrayList<>();
            for (Tab tab : tabs.getFavoriteTapps()) {
                favourites.add(tab.getText());
            }
            assertEquals(List.of("News", "Imprint"), favourites);
            List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
            // The first shortcut opens tapp 1 through the app's own URL scheme with a selectTapp
            // query carrying the TappID.
            assertEquals("chayns-77890-12345://selectTapp?TappID=1", shortcuts.get(0).getIntent().getDataString());
            assertEquals(2, shortcuts.size());
        }
    }

    @Test
    public void shippedTappsShowUntilTheFirstSync() throws Exception {
        AppHost host = new AppHost(); // no backend: the data sync gets no answer
        host.start(host.launcherIntent());
        // The launcher start does not hand back the main screen directly, so the test waits until
        // SlitteActivity is on top.
        Activity main = host.settleUntil(() -> host.top() instanceof SlitteActivity);
        assertEquals(List.of(1, 20, 30), TabManager.getINSTANCE().getTappIds()); // R.raw.tapps
        // The bundled Imprint shows its name in its drawer row.
        assertEquals("Imprint", ((TextView) row(main.findViewById(R.id.tabs_listview), 30).findViewById(R.id.tvTappName)).getText().toString());
    }

    /**
     * Walks every adapter item, passes over those that are not NLevelItem, and matches a TabWrap
     * whose tab has the wanted id and no children, so only leaf entries match and never an entry
     * that holds children. If no row matches, the test fails with an AssertionError.
     */
    private static int position(ListView drawer, int tappId) {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof NLevelItem && ((TabWrap) ((NLevelItem) item).getWrappedObject()).getTab().getTappID() == tappId
                    && ((TabWrap) ((NLevelItem) item).getWrappedObject()).getTab().getChilds() == null) {
                return i;
            }
        }
        throw new AssertionError("no menu entry " + tappId);
    }

    /**
     * Builds a fresh view with a null convertView, so the row reflects the adapter's data at the
     * time of the call.
     */
    private static View row(ListView drawer, int tappId) {
        return drawer.getAdapter().getView(position(drawer, tappId), null, drawer);
    }

    /**
     * Clicks by position with no view and id 0, which reaches the drawer's item click listener the
     * same way a tap does.
     */
    private static void click(ListView drawer, int tappId) {
        drawer.performItemClick(null, position(drawer, tappId), 0);
    }
}
