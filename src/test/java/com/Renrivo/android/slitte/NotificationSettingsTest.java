package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.slitte.adapters.PreferenceAdapter;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.manager.MyChaynsPushManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.BackendServer;

/** The notification settings (a page's startInternalActivity call opens them): push types and the myChayns push sites. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Builds a fresh row view for the position and clicks the list with it, passing the position
     * as the id. The settle afterwards runs what the click posted before the caller checks
     * anything.
     */
    private static void tap(AppHost host, ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    /**
     * The colour comes from a newly built row view, so it shows the adapter's current state of the
     * item rather than a view that was drawn earlier.
     */
    private static int titleColor(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvtitle)).getCurrentTextColor();
    }

    @Test
    public void pushSettingsAndSitesAreLoadedEditedAndSentWhenLeft() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            AppHost host = new AppHost();
            host.start(host.launcherIntent());
            // The settings screen is opened only after the stream URL exists, which shows the data
            // sync has stored the site's settings.
            host.settleUntil(() -> SettingsManager.getINSTANCE().getStreamURL() != null); // the site's settings come with the data sync
            SlitteActivity.getInstance().startInternalActivity(SlitteActivity.ACTIVITIES.NOTIFICATION_SETTINGS);
            Activity screen = host.settle();
            assertTrue(screen instanceof NewPushPreferenceActivity);
            ListView list = screen.findViewById(R.id.lvPushPreferences);
            PreferenceAdapter rows = (PreferenceAdapter) list.getAdapter();
            assertEquals("Notifications", rows.getItem(0).getTitle());
            assertEquals("News", rows.getItem(1).getTitle());
            assertEquals("Chat", rows.getItem(2).getTitle());
            MyChaynsPushData site = MyChaynsPushManager.getINSTANCE().getMyChaynsPushData(1234);
            assertEquals("Slitte", site.getName());

            // all notifications off: the types are off and can't be opened
            tap(host, list, 0);
            assertFalse(rows.getItem(1).isEnabled());
            assertFalse(rows.getItem(2).getActivePush());
            assertEquals(screen.getColor(R.color.text_color_grey), titleColor(list, 1));
            // Kept so the tap on the disabled Chat row can be shown to open no new dialog: the
            // latest dialog must stay the same object.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            tap(host, list, 2);
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

            // on again; Chat without sound
            tap(host, list, 0);
            assertTrue(rows.getItem(2).isEnabled());
            assertEquals(screen.getColor(R.color.text_color_dark), titleColor(list, 1));
            tap(host, list, 2);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The choice dialog does not expose its list, so the list is searched for in the
            // dialog's view tree.
            ListView choices = findList(dialog.getWindow().getDecorView());
            // Choice 1 is the one the expected upload later shows as Chat (id 2) with sound false.
            tap(host, choices, 1);
            dialog.dismiss();

            // the user turns off the site's pushes and leaves
            MyChaynsPushManager.getINSTANCE().updateMyChaynsPushData(1234, false);
            // Both store entries are read only after the screen is left.
            host.leave(screen);
            JsonElement sent = server.store().get("chayns/device/pushSettings");
            // Type 1 keeps all flags true; type 2 keeps display and vibration and has only sound
            // turned off by the dialog choice.
            assertEquals("[{\"id\":1,\"display\":true,\"sound\":true,\"vibration\":true},{\"id\":2,\"display\":true,\"sound\":false,\"vibration\":true}]",
                    String.valueOf(sent));
            assertEquals("[{\"siteId\":\"77890-12345\",\"locationId\":1234,\"enabled\":false}]", String.valueOf(server.store().get("chayns/mychayns/push")));
        }
    }

    /**
     * Searches depth first and returns the first ListView in child order, or null if there is
     * none. A view that is neither a ListView nor a ViewGroup ends the loop at once.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
