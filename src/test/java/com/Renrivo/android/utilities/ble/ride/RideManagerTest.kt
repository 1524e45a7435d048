/*
 * Drives RideManager through a whole session on Robolectric's shadows. The test lists advertised
 * ride devices, connects a motor controller and a battery, turns their telemetry into
 * DeviceStateCallback events, and writes commands back. service builds a GATT service and keeps
 * its characteristics in chars, so the test can later change a value and fire the change callback
 * itself. rideDevice plays one device from advertisement to connection. Every callback appends to
 * events. The test clears that list between phases, so each assertion checks only the current
 * phase, in order.
 */
package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.renrivo.android.utilities.ble.UUIDs
import com.renrivo.android.utilities.ble.bluetoothOn
import com.renrivo.android.utilities.ble.device
import com.renrivo.android.utilities.ble.hear
import com.renrivo.android.utilities.ble.renew
import com.renrivo.android.utilities.ble.scanResult
import com.renrivo.utilities.helper.extensions.bytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RideManagerTest
{
    private val events = ArrayList<String>()
    // Characteristics by UUID across every service built, kept so a value can be changed later; if
    // a UUID were used twice, the last one would win.
    private val chars = HashMap<UUID, BluetoothGattCharacteristic>()

    private fun service(uuid: UUID, vararg values: Pair<UUID, ByteArray>) = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for ((chr, value) in values)
        {
            // Read, write and notify, with read and write permission (0x11) and the client
            // configuration descriptor, as a device with notifying characteristics offers.
            addCharacteristic(BluetoothGattCharacteristic(chr, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, 0x11).also {
                it.addDescriptor(BluetoothGattDescriptor(UUIDs.bleClientCharacteristicConfigUUID, 0x10))
                it.value = value
                chars[chr] = it
            })
        }
    }

    // The order matters: the advertisement must leave exactly one GATT for single() before the
    // service is added and the connection is simulated.
    private fun rideDevice(address: String, name: String, advertised: UUID, service: BluetoothGattService): BluetoothDevice =
        device(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
            hear(scanResult(it, -60, 0x07 to advertised.bytes.reversedArray()))
            shadowOf(shadowOf(it).bluetoothGatts.single()).addDiscoverableService(service)
            shadowOf(it).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }

    private fun written(gatt: BluetoothGatt) = shadowOf(gatt).latestWrittenBytes.clone()

    @Test
    fun connectsReportsTelemetryAndSendsCommands()
    {
        bluetoothOn()
        val ride = renew(RideManager, RideManager::class.java)
        ride.registerStateCallback(object : DeviceStateCallback
        {
            override fun onSpeedChange(speed: Byte) { events += "speed $speed" }
            override fun onPowerStateChange(on: Boolean) { events += "power $on" }
            override fun onDriveStateChange(state: DriveState) { events += "drive $state" }
            override fun onAuxStateChanged(parkingLight: Boolean, lowBeam: Boolean, limit: Boolean, heater: Boolean, hazard: Boolean) { events += "aux $parkingLight $lowBeam $limit $heater $hazard" }
            override fun onOdometerChanged(traveledMeters: Int, odoMeters: Int, tripMeters: Int) { events += "odo $traveledMeters $odoMeters $tripMeters" }
            override fun onBatteryStateChanged(voltage: Int, percentage: Int) { events += "battery $voltage $percentage" }
            override fun onIndicatorChanged(brakeFluid: Boolean, turnRight: Boolean, turnLeft: Boolean, highBeam: Boolean, lowBeam: Boolean, handbrake: Boolean, motorTemp: Boolean) { events += "indicators $brakeFluid $turnRight $turnLeft $highBeam $lowBeam $handbrake $motorTemp" }
        })
        ride.scanForDevices(object : ListDevicesCallback
        {
            override fun onResult(device: BluetoothDevice) { events += "listed ${device.address}" }
            override fun onError(message: String) { events += "error $message" }
        })
        // Only the advertisement carrying the Melex 378 UUID, reversed as AD type 0x07 data is
        // sent, is listed; the random UUID is ignored.
        hear(scanResult(device("00:11:22:33:44:30"), -50, 0x07 to UUID.randomUUID().bytes))
        hear(scanResult(device("00:11:22:33:44:31"), -50, 0x07 to UUIDs.bleRideAdvMelex378.bytes.reversedArray()))
        assertEquals(listOf("listed 00:11:22:33:44:31"), events)
        events.clear()

        // Both addresses are given before either device is heard; each connection event appears
        // only after its rideDevice call.
        ride.connectToDevices(arrayOf("00:11:22:33:44:31", "00:11:22:33:44:32"), object : DeviceConnectionCallback
        {
            override fun onConnectionStateChanged(connected: Boolean, name: String?, address: String) { events += "connected $connected $name $address" }
        })
        // This single odometer value gives two events: the odo readings, and a battery voltage of
        // 3000 with -1 for a percentage not yet read.
        val odo = byteArrayOf(0x0B, 0xB8.toByte(), 0, 0, 0x03, 0xE8.toByte(), 0, 0x01, 0xE2.toByte(), 0x40, 0, 0, 0x01, 0xF4.toByte())
        val motor = rideDevice("00:11:22:33:44:31", "Melex 378", UUIDs.bleRideAdvMelex378, service(UUIDs.bleRideSvcTelemetry,
            UUIDs.bleRideChrOdo to odo, UUIDs.bleRideChrSpeed to byteArrayOf(12), UUIDs.bleRideChrPower to byteArrayOf(1),
            UUIDs.bleRideChrIndicators to byteArrayOf(0x06, 0), UUIDs.bleRideChrDrive to byteArrayOf(1), UUIDs.bleRideChrAux to byteArrayOf(0)))
        // At connect every telemetry value is reported in this order, then the connection; 0x06 in
        // the indicators shows as turnRight and turnLeft true.
        assertEquals(listOf("odo 1000 123456 500", "battery 3000 -1", "speed 12", "power true", "indicators false true true false false false false",
            "drive Forward", "aux false false false false false", "connected true Melex 378 00:11:22:33:44:31"), events)
        events.clear()

        // The battery service reports the percentage 77 first, with voltage -1. Then the voltage
        // arrives and is reported as 3010 along with the 77 already known.
        val battery = rideDevice("00:11:22:33:44:32", "Melex Bat", UUIDs.bleRideAdvMelex378Bat, service(UUIDs.bleBatteryService,
            UUIDs.bleBatteryChrPercentage to byteArrayOf(77), UUIDs.bleRideChrBatVoltage to byteArrayOf(0x0B, 0xC2.toByte())))
        val motorGatt = shadowOf(motor).bluetoothGatts.single()
        chars[UUIDs.bleRideChrSpeed]!!.value = byteArrayOf(25)
        // A notification is played by changing the stored characteristic and calling the GATT
        // callback directly; speed 25 comes after the battery events.
        shadowOf(motorGatt).gattCallback.onCharacteristicChanged(motorGatt, chars[UUIDs.bleRideChrSpeed])
        assertEquals(listOf("battery -1 77", "battery 3010 77", "connected true Melex Bat 00:11:22:33:44:32", "speed 25"), events)

        // the battery going away leaves the motor controller connected
        shadowOf(battery).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        events.clear()
        // Commands go to the motor controller's GATT, and each one also reports the new state:
        // power off writes 0, and setDriveMode(7) writes 2 and reports Reverse.
        ride.setPowerState(false)
        assertArrayEquals(byteArrayOf(0), written(motorGatt))
        ride.setDriveMode(7)
        assertArrayEquals(byteArrayOf(2), written(motorGatt))
        assertEquals(listOf("power false", "drive Reverse"), events)

        val aux = ArrayList<Int>()
        // The aux byte builds up across calls: the lights give 0x03, the heater adds 0x08, the
        // speed limit 0x04, hazard 0x20 and the trip reset 0x10, making 0x3F. The next heater
        // toggle clears 0x08, and the trip bit is gone too, leaving 0x27.
        ride.toggleLight(false, true); aux += written(motorGatt)[0].toInt()
        ride.toggleHeater(); aux += written(motorGatt)[0].toInt()
        ride.toggleSpeedLimit(); aux += written(motorGatt)[0].toInt()
        ride.toggleHazardLights(); aux += written(motorGatt)[0].toInt()
        ride.resetTrip(); aux += written(motorGatt)[0].toInt()
        ride.toggleHeater(); aux += written(motorGatt)[0].toInt()
        // trip reset (bit 4) is sent once only
        assertEquals(listOf(0x03, 0x0B, 0x0F, 0x2F, 0x3F, 0x27), aux)
    }
}
