/*
 * Starts the tapp's page, sends GET_ACCESS_STATE calls through it and checks each answer's state
 * per permission group as the permissions change: first never asked, then refused through a
 * request while the rationale flag is set, then granted.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** GET_ACCESS_STATE from the page of the started app's tapp: the state of each permission group asked for. */
@RunWith(RobolectricTestRunner.class)
public class GetAccessStateCallTest {

    @Rule
    public final AppReset reset = new AppReset();

    /**
     * Expects exactly one answer under the callback and compares the parsed JSON, so the single
     * quotes and key order of the expected text do not matter.
     */
    private static void assertStates(String expected, List<String> answers) {
        assertEquals(1, answers.size());
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(answers.get(0)));
    }

    @Test
    public void accessStateCallAnswersEachGroupsState() throws Exception {
        try (TappPage page = TappPage.start()) {
            // not granted and never asked: the system would still show its dialog (1)
            assertTrue(page.call(General.GET_ACCESS_STATE, "{'callback':'cb'}"));
            assertStates("{'location':1,'ble':1}", page.answers("cb"));

            // refused when asked: the system would show no more dialog (2), or may ask again (1)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
            shadowOf(page.main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
            // Asking for the geo permission makes the page start a permission request, which the
            // next lines answer with every permission denied, as a refusing user would.
            page.call(General.CHECK_GEO_PERMISSION, "{'showAppInfo':false,'callback':'geo'}");
            ShadowActivity.PermissionsRequest request = shadowOf(page.main).getLastRequestedPermission();
            int[] refused = new int[request.requestedPermissions.length];
            Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
            page.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
            // The requested nfc does not appear in the answer, and ble stays 1 even though
            // BLUETOOTH was granted above.
            page.call(General.GET_ACCESS_STATE, "{'fields':['location','ble','nfc'],'callback':'cb'}");
            assertStates("{'location':2,'ble':1}", page.answers("cb"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // Once both location permissions are granted, ble turns 0 together with location.
            page.call(General.GET_ACCESS_STATE, "{'fields':['location','ble'],'callback':'cb'}");
            assertStates("{'location':0,'ble':0}", page.answers("cb"));
        }
    }
}
