/*
 * Opens a TappPage and sends GET_ACCESS_STATE, changing permissions through Robolectric shadows
 * between calls. Each call must give exactly one answer under the "cb" callback. That answer is
 * compared as parsed JSON, so key order and single or double quotes do not matter.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** GET_ACCESS_STATE from the page of the started app's tapp: the state of each permission group asked for. */
@RunWith(RobolectricTestRunner.class)
public class GetAccessStateCallTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Requires exactly one answer and compares the parsed trees.
     */
    private static void assertStates(String expected, List<String> answers) {
        assertEquals(1, answers.size());
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(answers.get(0)));
    }

    @Test
    public void accessStateCallAnswersEachGroupsState() throws Exception {
        try (TappPage page = TappPage.start()) {
            // not granted; the system would show no more dialog (2), or may ask again (1)
            shadowOf(page.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
            // Without "fields" the answer covers location and ble.
            assertTrue(page.call(General.GET_ACCESS_STATE, "{'callback':'cb'}"));
            assertStates("{'location':2,'ble':2}", page.answers("cb"));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
            // "nfc" is asked for but is absent from the answer; after BLUETOOTH is granted, ble
            // moves from 2 to 1.
            page.call(General.GET_ACCESS_STATE, "{'fields':['ble','nfc'],'callback':'cb'}");
            assertStates("{'ble':1}", page.answers("cb"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // With both location permissions granted, location is 0, and ble is now 0 as well.
            page.call(General.GET_ACCESS_STATE, "{'fields':['location','ble'],'callback':'cb'}");
            assertStates("{'location':0,'ble':0}", page.answers("cb"));
        }
    }
}
