/*
 * Adds sub-tapps through the singleton store and listens on the app's event bus for change events.
 * It checks that entries are persisted and read back, that a later entry with the same tapp id
 * replaces the earlier one, and that removal works by id. It also checks that checkSubTapps drops
 * an entry. The listener records the number of sub-tapps in each change event, so the list of
 * sizes traces every store change.
 */
package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.Renrivo.android.chayns.calls.data.Tapp;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.events.OnSubTappChanged;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The sub-tapps that pages create: kept across starts, replaced by id, removed, and dropped when they can't be shown. */
@RunWith(RobolectricTestRunner.class)
public class SubTappStoreTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Parses with Gson, whose fromJson accepts the single-quoted JSON used below, then sets the
     * parent tapp id.
     */
    private static SubTapp subTapp(String json, int parent) {
        SubTapp sub = new SubTapp(new Gson().fromJson(json, Tapp.class));
        sub.setParentTappID(parent);
        return sub;
    }

    @Test
    public void subTappsAreStoredReplacedRemovedAndChecked() {
        List<Integer> changes = new ArrayList<>();
        // Registered before the first add so every change is counted; the bus only calls public
        // methods marked with @Subscribe.
        EventBus.getInstance().register(new Object() {
            @Subscribe
            public void changed(OnSubTappChanged event) {
                changes.add(event.getSubTapps().size());
            }
        });
        SubTappManager store = SubTappManager.getINSTANCE();
        store.addSubTapp(subTapp("{'tappID':50,'name':'Offer','url':'https://site.example/offer','replaceParent':true}", 1));
        store.addSubTapp(subTapp("{'tappID':51,'name':'Cart','url':'https://site.example/cart'}", 1));
        store.addSubTapp(subTapp("{'tappID':51,'name':'Basket','url':'https://site.example/basket'}", 1));
        // Tapp 52 has no url.
        store.addSubTapp(subTapp("{'tappID':52,'name':'Broken'}", 1));

        // read back from the preferences
        List<String> names = new ArrayList<>();
        for (SubTapp sub : store.getSubTapps(false)) {
            names.add(sub.getTappID() + " " + sub.getText());
        }
        // Id 51 keeps its first position but carries the later name, so replacement happens in
        // place; getText returns the tapp's name.
        assertEquals(List.of("50 Offer", "51 Basket", "52 Broken"), names);
        // getName is not the tapp's name but the form "SubTapp" followed by the id.
        assertEquals("SubTapp50", store.getSubTapp(50).getName());

        store.checkSubTapps();
        store.removeSubTapp(50);
        store.removeSubTapp(99);
        assertNull(store.getSubTapp(50));
        assertEquals(1, store.getSubTapps().size());
        // Trace: the adds give 1, 2, then 2 again because the replacement keeps the count, then 3;
        // checkSubTapps drops one to 2; removing 50 gives 1; removing the unknown id 99 posts no
        // event.
        assertEquals(List.of(1, 2, 2, 3, 2, 1), changes);
    }
}
