package com.Renrivo.android.slitte.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.ShadowPlayServices;
import com.Renrivo.android.slitte.SlitteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.BackendServer;

/**
 * The sliding scanner of the chayns app with its site list (SiteSearchAdapter): the sites nearby (where the device is),
 * the sites found by name, a favourite. Its camera is not started here.
 * The chayns app's main screen is the app shell's; the scanner is built into the main screen's panel as it builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingQRScannerTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** The rows the list shows (each bound as the list binds it). */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        // Each row gets a new view holder bound at its position, so its title can be read without
        // the list laying out any children. Every row type must hold R.id.tvtitle.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(((TextView) row.itemView.findViewById(R.id.tvtitle)).getText().toString());
        }
        return rows;
    }

    @Test
    public void sitesNearbyAndByNameWithAFavourite() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows the location; the device knows where it is
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The location and the permissions above are set before the app starts, so the scanner's
        // first list can be the nearby sites.
        ShadowPlayServices.setOnDevice(51.9607, 7.6261, -1);
        try (BackendServer server = BackendServer.start()) {
            PageCalls.login("anna.berg@example.org", "Sommer-2024");
            AppHost host = new AppHost();
            SlitteActivity main = (SlitteActivity) host.start(host.launcherIntent());
            // The panel is the sliding layout's second child. Index 1 depends on the layout's
            // child order.
            View panel = main.slidingQRScannerLayout.getChildAt(1);
            // The dialog wires itself to the panel as it is built, so the instance isn't kept.
            new QRScannerSlidingDialog(main, panel, main.slidingQRScannerLayout);

            // the camera preview sits above the panel's top (its margin)
            View preview = ((ViewGroup) panel.findViewById(R.id.flCameraPreviewHolder)).getChildAt(0);
            // A negative top margin is what lifts the preview above the panel.
            assertTrue(((FrameLayout.LayoutParams) preview.getLayoutParams()).topMargin < 0);

            RecyclerView list = panel.findViewById(R.id.lvSiteSearch);
            PageCalls.waitFor(() -> !rows(list).isEmpty());
            // Before any search, the first row is the nearby site "Slitte".
            assertEquals("Slitte", rows(list).get(0));

            ((EditText) panel.findViewById(R.id.searchInput)).setText("café");
            PageCalls.waitFor(() -> rows(list).contains("Café am Markt"));
            // The search matches by name without regard to case: every row shown contains "café"
            // once lowered.
            assertTrue(rows(list).stream().allMatch(site -> site.toLowerCase().contains("café")));

            // This assumes view type 0 suits the row at that position. The holder is bound there
            // only so its checkbox can be clicked.
            RecyclerView.ViewHolder first = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(first, rows(list).indexOf("Café am Markt"));
            first.itemView.findViewById(R.id.ivCheckbox).performClick();
            // The favourite is stored on the server asynchronously, so the test waits for its key.
            PageCalls.waitFor(() -> server.store().get("favourites/131-40235") != null);
            assertEquals("[1250]", server.store().get("favourites/131-40235").toString());
        }
    }
}
