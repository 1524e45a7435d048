/*
 * Runs the Bluetooth calls from a started tapp page twice, first with Bluetooth off and then after
 * bluetoothOn, and compares the ordered answers each callback received. With Bluetooth off, the
 * enabled call answers false, the Wi-Fi connect call answers status 1 then 8, and the search
 * answers only a message. With Bluetooth on, each status step arrives in turn, and a device is
 * answered from Android's ACTION_FOUND broadcast.
 */
package com.Renrivo.android.slitte.web.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.Renrivo.android.chayns.calls.commands.General;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.TappPage;
import com.renrivo.android.utilities.ble.BleTestSupportKt;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Bluetooth calls from the page of the started app's tapp; the Wi-Fi device is the stand-in of stubs/sdk/bledevices. */
@RunWith(RobolectricTestRunner.class)
public class ChaynsBluetoothFactoryTest {

    @Rule
    public final AppReset reset = new AppReset();

    @Test
    public void bluetoothEnabledAndWifiConnectCallsAnswerTheStates() throws Exception {
        try (TappPage page = TappPage.start()) {
            String wifi = "{'setupKey':'S-1','ssid':'Cafe','security':2,'key':'k3y','callback':'cb'}";
            assertTrue(page.call(General.BLUETOOTH_ENABLED, "{'callback':'cb'}"));
            assertTrue(page.call(General.BLE_WIFI_CONNECT, wifi));
            // With Bluetooth off, Wi-Fi setup jumps from status 1 straight to 8, with no steps in
            // between.
            assertEquals(List.of("{\"enabled\":false}", "{\"status\":1}", "{\"status\":8}"), page.answers("cb"));

            BleTestSupportKt.bluetoothOn();
            page.call(General.BLUETOOTH_ENABLED, "{'callback':'cb'}");
            page.call(General.BLE_WIFI_CONNECT, wifi);
            // The final status carries the access point's ssid and security, but not its key.
            assertEquals(List.of("{\"enabled\":true}", "{\"status\":1}", "{\"status\":2}", "{\"status\":3}", "{\"status\":4}",
                    "{\"status\":5,\"accessPoint\":{\"ssid\":\"Cafe\",\"security\":2}}"), page.answers("cb"));
        }
    }

    /** The page's Bluetooth search: each device the phone's scan finds (Android's ACTION_FOUND), or why it cannot search. */
    @Test
    public void bluetoothSearchAnswersEachDeviceFound() throws Exception {
        try (TappPage page = TappPage.start()) {
            assertTrue(page.call(General.BLUETOOTH_SEARCH, "{'callback':'found'}"));
            // With Bluetooth off, the only answer is a JSON string, not an object.
            assertEquals(List.of("\"Bluetooth is not enabled\""), page.answers("found"));

            BleTestSupportKt.bluetoothOn();
            page.call(General.BLUETOOTH_SEARCH, "{'callback':'found'}");
            BluetoothDevice lamp = BleTestSupportKt.device("AA:BB:CC:DD:EE:FF");
            shadowOf(lamp).setName("Lamp");
            page.main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            assertEquals(List.of("{\"name\":\"Lamp\",\"address\":\"AA:BB:CC:DD:EE:FF\",\"rssi\":-60}"), page.answers("found"));
        }
    }
}
