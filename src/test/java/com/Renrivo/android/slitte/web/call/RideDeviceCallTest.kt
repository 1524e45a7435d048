/*
 * Checks that page call 233 drives the ride device from start to finish under Robolectric. The
 * first call registers the callback cb for one address. The test then plays the scooter
 * advertising, its GATT connection and the telemetry values its controller holds, and the callback
 * must receive the combined state as JSON. A second call, carrying an action block, switches the
 * power off. The answer must report that change, and the scooter's GATT must show it as the last
 * written byte. Bluetooth is switched on and RideManager renewed before the host starts, so the
 * page works with a fresh manager.
 */
package com.Renrivo.android.slitte.web.call

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.Renrivo.android.slitte.AppHost
import com.Renrivo.android.slitte.AppReset
import com.Renrivo.android.slitte.PageCalls
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.android.utilities.ble.bluetoothOn
import com.renrivo.android.utilities.ble.device
import com.renrivo.android.utilities.ble.hear
import com.renrivo.android.utilities.ble.renew
import com.renrivo.android.utilities.ble.ride.RideManager
import com.renrivo.android.utilities.ble.scanResult
import com.renrivo.utilities.helper.extensions.bytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer

/** The ride device (RideManager) through the page's SEND_RIDE_DEVICE_ACTION call (233). */
@RunWith(RobolectricTestRunner::class)
class RideDeviceCallTest
{
    @get:Rule
    val reset = AppReset()

    @Test
    fun pageConnectsTheRideDeviceGetsItsStateAndSwitchesItOff()
    {
        BackendServer.start().use {
            bluetoothOn()
            // RideManager is a singleton holder; without renew it would keep the instance a
            // previous test built on another application.
            renew(RideManager, RideManager::class.java)
            val host = AppHost()
            val page = PageCalls(host.start(host.launcherIntent()))
            // The call must return true before any device is heard; page.answer("cb") below reads
            // what arrives on that callback once the scooter connects.
            assertTrue(page.call(233, """{"callback":"cb","address":"00:11:22:33:44:31","doStateUpdates":true}"""))

            // the scooter advertises, is found and connected; its controller tells its state
            val telemetry = BluetoothGattService(UUIDs.bleRideSvcTelemetry, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // These values come back in the JSON below: speed 12 as speed 12, power 1 as power
            // true and drive 1 as driveState 1; the remaining characteristics are zeroed.
            for ((chr, value) in listOf(UUIDs.bleRideChrOdo to ByteArray(14), UUIDs.bleRideChrSpeed to byteArrayOf(12), UUIDs.bleRideChrPower to byteArrayOf(1),
                    UUIDs.bleRideChrIndicators to byteArrayOf(0, 0), UUIDs.bleRideChrDrive to byteArrayOf(1), UUIDs.bleRideChrAux to byteArrayOf(0)))
            {
                // 0x1A is the platform's read, write and notify property flags together (0x02,
                // 0x08, 0x10), and 0x11 is its read and write permissions, the same set
                // RideManagerTest spells out by name.
                telemetry.addCharacteristic(BluetoothGattCharacteristic(chr, 0x1A, 0x11).also {
                    // Each characteristic gets the client characteristic configuration descriptor,
                    // the one a client writes to switch notifications on.
                    it.addDescriptor(BluetoothGattDescriptor(UUIDs.bleClientCharacteristicConfigUUID, 0x10))
                    it.value = value
                })
            }
            val scooter = device("00:11:22:33:44:31")
            shadowOf(scooter).setName("Melex 378")
            shadowOf(scooter).setBondState(BluetoothDevice.BOND_BONDED)
            // AD type 0x07 is a complete list of 128-bit service UUIDs, sent least significant
            // byte first, hence the reversed bytes; once it is heard, exactly one GATT must exist
            // for single() below.
            hear(scanResult(scooter, -60, 0x07 to UUIDs.bleRideAdvMelex378.bytes.reversedArray()))
            val gatt = shadowOf(scooter).bluetoothGatts.single()
            // The service is added before the simulated connection, so it is there to be
            // discovered once the link comes up.
            shadowOf(gatt).addDiscoverableService(telemetry)
            shadowOf(scooter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            assertEquals("""{"power":true,"driveState":1,"speed":12,"connection":{"connected":true,"name":"Melex 378","address":"00:11:22:33:44:31"}}""",
                page.answer("cb"))

            // The answer to an action call holds only the changed state, and the power switch
            // reaches the scooter as a single 0 byte.
            assertEquals("""{"power":false}""", page.answer(233, """{"address":"00:11:22:33:44:31","doStateUpdates":true,"rideDeviceActions":{"power":false}}"""))
            assertArrayEquals(byteArrayOf(0), shadowOf(gatt).latestWrittenBytes)
        }
    }
}
