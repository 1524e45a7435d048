package com.Renrivo.android.slitte.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.Renrivo.android.slitte.AppHost;
import com.Renrivo.android.slitte.AppReset;
import com.Renrivo.android.slitte.PageCalls;
import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.BleTestSupportKt;
import com.renrivo.android.utilities.ble.UUIDsKt;
import com.renrivo.utilities.helper.crypto.Scramble;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import kotlin.Pair;
import stubs.server.BackendServer;

/**
 * The Airdentify person finder: in the chayns app the signed-in user is advertised (LoginManager starts it), and the
 * page finds the persons nearby. (The chayns app's main screen is the app shell's: this test starts the app's own.)
 */
@RunWith(RobolectricTestRunner.class)
public class BlePersonFinderTest {

    @Rule
    public final AppReset reset = new AppReset();

    /** The chayns app is this app built with location id 378 (R.integer.locationid); null: as the resources say. */
    public static void chaynsApp(Boolean chayns) throws Exception {
        // The cache is a static field (it is set with a null target), so it outlives a test unless
        // reset; hence the finally block.
        Field cache = SlitteApp.class.getDeclaredField("isChaynsAppCache");
        cache.setAccessible(true);
        // Null empties the cache, so the next read comes from the resources again.
        cache.set(null, chayns);
    }

    @Test
    public void signedInUserIsAdvertisedAndThePageFindsThePersonsNearby() throws Exception {
        try (BackendServer server = BackendServer.start()) {
            BluetoothAdapter adapter = BleTestSupportKt.bluetoothOn();
            // A fresh BleManager for this test, created after Bluetooth is on.
            BleTestSupportKt.renew(BleManager.Companion, BleManager.class);
            // This is the chayns app only while signing in, because the login starts the
            // advertising. It is reset right after, so the main screen below is the app's own.
            chaynsApp(true);
            PageCalls.login("anna.berg@example.org", "Sommer-2024");
            chaynsApp(null);
            byte[] ad = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(76);
            // Major is in bytes 18-19 and minor in bytes 20-21, both big-endian. The masks keep
            // bytes unsigned: 0x01,0x2C gives 300, and without & 0xFF a byte 0x9C would read as
            // -100.
            assertEquals("131-40235", Scramble.INSTANCE.unscramblePersonId((ad[18] & 0xFF) << 8 | ad[19] & 0xFF, (ad[20] & 0xFF) << 8 | ad[21] & 0xFF));

            // the page's FIND_BLE_PERSONS: Jonas's phone comes into range, beside one of the site's beacons
            AppHost host = new AppHost();
            PageCalls page = new PageCalls(host.start(host.launcherIntent()));
            assertTrue(page.call(179, "{\"callback\":\"cb\"}"));
            Pair<Integer, Integer> jonas = Scramble.INSTANCE.scramblePersonIdToMajorMinor("132-58772");
            // The site's beacon is heard as well, to show that only persons are reported.
            BleTestSupportKt.hear(BleTestSupportKt.iBeacon("00:11:22:33:44:66", UUIDsKt.getChaynsBeaconProximityUUID(), 100, 1, -60, null, null));
            BleTestSupportKt.hear(BleTestSupportKt.iBeacon("00:11:22:33:44:55", UUIDsKt.getAirdentifyPersonIdBeaconProximityUUID_android(),
                    jonas.getFirst(), jonas.getSecond(), -60, null, null));
            String found = page.answer("cb");
            // Scan results arrive asynchronously, so the answer is read again up to 25 times until
            // the person shows up.
            for (int i = 0; i < 25 && !found.contains("132-58772"); i++) {
                found = page.answer("cb");
            }
            assertTrue(found, found.contains("132-58772"));
            assertFalse(found, found.contains("\"Beacon\"")); // persons only
        } finally {
            // This restores the resources' value even when an assertion fails, since the field is
            // static.
            chaynsApp(null);
        }
    }
}
