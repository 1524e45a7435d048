/*
 * Sends the BLE lock and ride device calls from a started tapp page and checks the answers the
 * page receives. The lock test reads the whole sequence of state answers for the right key, and
 * only the last answer for a wrong one. The ride test sends its call before the device exists. It
 * then builds the device on Robolectric's Bluetooth shadows step by step: a bonded device heard in
 * a scan, a GATT service with two characteristics, then a successful connection. After that it
 * checks the answer and the bytes written to the device.
 */
package com.Renrivo.android.slitte.web.call

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.Renrivo.android.chayns.calls.commands.General
import com.Renrivo.android.slitte.AppReset
import com.Renrivo.android.slitte.TappPage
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

/**
 * The BLE device calls from the page of the started app's tapp: the lock is the stand-in of stubs/sdk/bledevices, the
 * ride device a motor controller on Robolectric's Bluetooth shadows, reached through RideManager.
 */
@RunWith(RobolectricTestRunner::class)
class ChaynsBleDevicesFactoryTest
{
    @get:Rule
    val reset = AppReset()

    // The booking runs from time 0 to Long.MAX_VALUE, so the current time always falls inside it.
    private val booking = "'booking':{'lockName':'Door 3','beginTimestampMs':0,'endTimestampMs':${Long.MAX_VALUE}}"

    @Test
    fun bleLockActionCallAnswersEachStateOfTheLock()
    {
        bluetoothOn()
        TappPage.start().use { page ->
            assertTrue(page.call(General.SEND_BLE_LOCK_ACTION, "{$booking,'lockActions':{'unlock':true,'unlockKey':'k-1'},'callback':'cb'}"))
            // %1$s fills doorClosed and locked with the same value: states 2 to 4 report both
            // true, and state 5 reports both false.
            val lock = "\"lockInfos\":[{\"doorClosed\":%1\$s,\"locked\":%1\$s,\"lockName\":\"Door 3\",\"batteryPercentage\":100,\"openTime\":5}]"
            assertEquals(listOf("{\"state\":1}", "{\"state\":2,${lock.format(true)}}", "{\"state\":3,${lock.format(true)}}",
                "{\"state\":4,${lock.format(true)}}", "{\"state\":5,${lock.format(false)}}"), page.answers("cb"))

            // Only the last answer is checked, which is the lock's exception message for the wrong
            // key.
            page.call(General.SEND_BLE_LOCK_ACTION, "{$booking,'lockActions':{'unlock':true,'unlockKey':'wrong'},'callback':'cb'}")
            assertEquals("{\"lockException\":\"Wrong unlock key\"}", page.answers("cb").last())
        }
    }

    @Test
    fun rideDeviceActionCallConnectsTheDeviceAndAnswersItsStates()
    {
        bluetoothOn()
        renew(RideManager, RideManager::class.java)
        TappPage.start().use { page ->
            assertTrue(page.call(General.SEND_RIDE_DEVICE_ACTION,
                "{'address':'00:11:22:33:44:31','doStateUpdates':true,'rideDeviceActions':{'power':false},'callback':'cb'}"))
            // The ride call above was made before this device existed; each step below makes it
            // visible to the app.
            val motor = device("00:11:22:33:44:31")
            shadowOf(motor).setName("Melex 378")
            shadowOf(motor).setBondState(BluetoothDevice.BOND_BONDED)
            // The scan result carries signal -60 and the advertised UUID with its bytes reversed,
            // since BLE advertising data holds multi-byte values in little-endian order.
            hear(scanResult(motor, -60, 0x07 to UUIDs.bleRideAdvMelex378.bytes.reversedArray()))
            val service = BluetoothGattService(UUIDs.bleRideSvcTelemetry, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // Power starts at 1 and speed at 12, so a false power in the answer and a written 0
            // show that the call's request was applied.
            for ((uuid, value) in listOf(UUIDs.bleRideChrPower to byteArrayOf(1), UUIDs.bleRideChrSpeed to byteArrayOf(12)))
            {
                service.addCharacteristic(BluetoothGattCharacteristic(uuid, 0x1A, 0x11).also {
                    // Each characteristic gets the standard client characteristic configuration
                    // descriptor, which a client writes to switch on notifications.
                    it.addDescriptor(BluetoothGattDescriptor(UUIDs.bleClientCharacteristicConfigUUID, 0x10))
                    it.value = value
                })
            }
            // single() also asserts that exactly one GATT connection was opened to the device.
            val gatt = shadowOf(motor).bluetoothGatts.single()
            // The service is registered before the connection change, so it is found when services
            // are discovered after connecting.
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(motor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

            // connected: the power is switched off as asked, and each state goes to the page
            assertEquals("{\"power\":false,\"connection\":{\"connected\":true,\"name\":\"Melex 378\",\"address\":\"00:11:22:33:44:31\"}}",
                page.answers("cb").last())
            // The last bytes written over GATT are a single 0, the power-off write.
            assertArrayEquals(byteArrayOf(0), shadowOf(gatt).latestWrittenBytes)
        }
    }
}
