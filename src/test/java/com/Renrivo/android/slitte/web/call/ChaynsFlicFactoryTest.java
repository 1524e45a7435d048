/*
 * Pairs a bonded Bluetooth button through the page's pair call and checks the list call before and
 * after pairing. The device is bonded on the adapter before the page starts, and the page signs in
 * first. The list is expected empty at the start. After the pairing answer arrives, the list must
 * hold exactly the identifier that answer gave.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrivo.android.utilities.ble.BleTestSupportKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

/**
 * The Flic button calls from the page of the started app's tapp; the button is the Flic stand-in's (a bonded
 * Bluetooth device named "Flic…"), its registration the backend stand-in's repeated actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ChaynsFlicFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void pairFlicCallPairsTheButtonThatListFlicThenLists() throws Exception {
        BluetoothAdapter adapter = BleTestSupportKt.bluetoothOn();
        BluetoothDevice button = BleTestSupportKt.device("80:E4:DA:70:11:22");
        shadowOf(button).setName("Flic 2");
        // Bonded before the page starts, so the device is among the adapter's bonded devices for
        // the whole test.
        shadowOf(adapter).setBondedDevices(Set.of(button));
        try (TappPage page = TappPage.start()) {
            // the buttons' actions are the signed-in user's
            page.signIn("anna.berg@example.org", "Sommer-2024");
            assertTrue(page.call(General.LIST_FLIC, "{'callback':'cb'}"));
            assertEquals(List.of("{\"buttons\":[]}"), page.answers("cb"));

            assertTrue(page.call(General.PAIR_FLIC, "{'actionId':2,'clickType':1,'callback':'cb'}"));
            // The pairing answer is read with await for one answer, and its identifier is taken
            // from it because it is not known in advance.
            JsonObject paired = JsonParser.parseString(page.await("cb", 1).get(0)).getAsJsonObject();
            assertTrue(paired.get("success").getAsBoolean());
            // The answer echoes the actionId sent in the call.
            assertEquals(2, paired.get("actionId").getAsInt());
            String identifier = paired.get("identifier").getAsString();

            page.call(General.LIST_FLIC, "{'callback':'cb'}");
            // After pairing, the list holds exactly the one paired identifier.
            assertEquals(List.of("{\"buttons\":[{\"identifier\":\"" + identifier + "\"}]}"), page.answers("cb"));
        }
    }
}
