/*
 * Exercises BleManager on Robolectric's Bluetooth shadows in four areas. These are Airdentify
 * scanning of person ids and beacons, with signal averaging and loss; advertising a person id as
 * an iBeacon; marking and updating a Kontakt beacon that has a pending configuration; and
 * permission and adapter checks. Every callback, from the subscription and from the result alike,
 * appends a line to one shared events list, and the tests assert on those lines. Each test gets
 * its manager from bleManager, which replaces the singleton instance. Afterwards, close shuts the
 * held manager and sets its timeouts back to 30000 and 60000.
 */
package com.renrivo.android.utilities.ble

import android.Manifest
import android.app.Activity
import com.kontakt.sdk.android.cloud.KontaktCloud
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.model.Config
import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.bytes
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleManagerTest
{
    // Synchronized because the manager calls back from its own threads while the test thread reads
    // the list inside waitFor.
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val subscription = object : AirdentifySubscription
    {
        override fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) { events += "error $message" }
        override fun onAirdentifyLost(id: String, type: Type) { events += "lost $id $type" }
        override fun onAirdentifyUpdated(id: String, rssiPercent: Int, type: Type, batteryPercent: Int?) { events += "updated $id $rssiPercent $batteryPercent" }
        override fun onAirdentifyDiscovered(id: String, rssiPercent: Int, type: Type) { events += "discovered $id $type" }
        override fun onAirdentifyListUpdated(list: Array<Airdentify>) {}
    }
    private val result = object : BleMangerResult
    {
        override fun onSuccess() { events += "success" }
        override fun onError(message: String, t: Throwable?) { events += "failed $message" }
    }

    // BleManager.get with the key runs first; renew then puts a fresh instance, built on this
    // test's application, into the holder. Only the Kontakt test passes a key of its own.
    private fun bleManager(kontaktKey: String = "noApiKey"): BleManager
    {
        BleManager.get(app, kontaktKey)
        return renew(BleManager, BleManager::class.java)
    }

    @After
    fun close()
    {
        BleManager.get(app).close()
        BleManager.get(app).setDeviceLostTimeout(30000)
        BleManager.get(app).setRssiHistoryTimeout(60000)
    }

    @Test
    fun airdentifyScanFindsPersonsAndBeaconsAveragesTheirSignalAndLosesThem()
    {
        bluetoothOn()
        val ble = bleManager()
        // Lost and history timeouts of 1500 let both devices drop out well within waitFor's
        // default 5000 ms.
        ble.setDeviceLostTimeout(1500)
        ble.setRssiHistoryTimeout(1500)
        ble.subscribeAirdentify(subscription, true, Type.All.flag)
        // The person id reaches the radio only as the scrambled major and minor, and the discovery
        // must still report 123-45678.
        val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")

        hear(iBeacon("00:11:22:33:44:01", airdentifyPersonIdBeaconProximityUUID_android, major, minor, -60))
        hear(iBeacon("00:11:22:33:44:02", chaynsBeaconProximityUUID, 7, 40000, -70, "uid7", 80))
        // This beacon uses a random proximity UUID, matching neither known one, so exactly two
        // discoveries are expected.
        hear(iBeacon("00:11:22:33:44:03", UUID.randomUUID(), 1, 1, -50))
        waitFor { events.size >= 2 }
        assertEquals(setOf("discovered 123-45678 PersonId", "discovered 7:40000 Beacon"), events.toSet())

        // The same person is heard again at -80. The update carries -80, while the average over
        // the history window is (-60 + -80) / 2 = -70.
        hear(iBeacon("00:11:22:33:44:01", airdentifyPersonIdBeaconProximityUUID_android, major, minor, -80))
        waitFor { "updated 123-45678 -80 null" in events }
        val person = ble.getCurrentDevices(Type.PersonId.flag).single()
        assertEquals(-70, person.avgRssi)
        // The os reads android for the person heard on
        // airdentifyPersonIdBeaconProximityUUID_android.
        assertEquals("android", person.os)
        // Battery 80 is the last byte of the battery service data that iBeacon added for this
        // beacon.
        assertEquals(80, ble.getCurrentDevices(Type.Beacon.flag).single().battery)

        // No further advertisements arrive, so once the lost timeout passes, each device gives one
        // lost event and the current list ends up empty.
        waitFor { events.count { it.startsWith("lost") } == 2 }
        assertTrue("lost 123-45678 PersonId" in events && "lost 7:40000 Beacon" in events)
        assertEquals(0, ble.getCurrentDevices().size)
    }

    @Test
    fun advertisesThePersonIdAsIBeaconAndRefusesAnInvalidId()
    {
        val advertiser = bluetoothOn().bluetoothLeAdvertiser
        val ble = bleManager()

        // An id with seven digits after the dash is refused at once: the failure is already in
        // events without waiting, and no advertising data was set.
        ble.startAirdentifyPersonAdvertising("123-4567", result)
        assertEquals(listOf("failed Wrong format for personId: 123-4567"), events)
        assertEquals(null, shadowOf(advertiser).lastAdvertisingData)

        ble.startAirdentifyPersonAdvertising("123-45678", AdvertiseTxPower.Medium, result)
        val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")
        // The expected manufacturer data follows the iBeacon layout: 0x02 0x15, the 16 UUID bytes,
        // then major and minor each high byte first, then 0xB4. Key 76 is 0x4C, the company id the
        // iBeacon helper also writes.
        val expected = byteArrayOf(0x02, 0x15) + airdentifyPersonIdBeaconProximityUUID_android.bytes +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), 0xB4.toByte())
        assertArrayEquals(expected, shadowOf(advertiser).lastAdvertisingData.manufacturerSpecificData[76])
        // Success arrives later than the advertising data, so it is awaited; events then holds the
        // earlier failure followed by the success.
        waitFor { events.size == 2 }
        assertEquals("success", events.last())
    }

    @Test
    fun kontaktBeaconWithAPendingConfigIsMarkedAndUpdated()
    {
        bluetoothOn()
        val ble = bleManager("kontakt-key")
        // uid12 is also the name the beacon below advertises.
        val config = Config("uid12", "secure-request-12")
        KontaktCloud.addPendingConfig(config)
        ble.subscribeAirdentify(subscription, true, Type.Beacon.flag)
        val beacon = iBeacon("00:11:22:33:44:12", chaynsBeaconProximityUUID, 12, 34, -50, "uid12")
        hear(beacon)
        // cfgPending turns true only some time after the beacon is heard, so this waits up to 8000
        // ms.
        waitFor(8000) { ble.getCurrentDevices().singleOrNull()?.cfgPending == true }

        // The beacon is addressed as major:minor. Right after the call, only its discovery is in
        // events; success comes only after the beacon is heard a second time.
        ble.updateKontaktIOBeaconConfig("12:34", result)
        assertEquals(listOf("discovered 12:34 Beacon"), events)
        hear(beacon)
        waitFor { "success" in events }

        // After the update, the config holds a secure response built from its uid and request, and
        // a fetch for uid12 finds no pending config left.
        assertEquals("ack:uid12:secure-request-12", config.secureResponse)
        val pending = ArrayList<Config>()
        KontaktCloudFactory.create().configs().fetch().withIds(listOf("uid12")).execute(object : CloudCallback<Configs>
        {
            override fun onSuccess(response: Configs, headers: CloudHeaders) { pending += response.content }
            override fun onError(error: CloudError) {}
        })
        assertEquals(0, pending.size)
    }

    @Test
    fun permissionCheckEnableAndResetBluetooth()
    {
        // Unlike the other tests, Bluetooth starts off here, so isBluetoothEnabled and
        // enableBluetooth have a change to show.
        shadowOf(adapter()).setEnabled(false)
        val ble = bleManager()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val check = object : CheckPermissionResult
        {
            override fun onFinished(allGranted: Boolean, missing: Array<String>) { events += "$allGranted ${missing.toList()}" }
        }

        ble.runPermissionCheck(activity, check)
        // The first check runs before any grant and reports all three permissions missing; after
        // these three are granted, the second check reports all granted with an empty list.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
        ble.runPermissionCheck(activity, check)
        assertEquals(listOf("false [android.permission.BLUETOOTH, android.permission.BLUETOOTH_ADMIN, android.permission.ACCESS_FINE_LOCATION]", "true []"), events)

        assertFalse(ble.isBluetoothEnabled())
        // enableBluetooth returns true, and the shadow adapter then reads as on.
        assertTrue(ble.enableBluetooth())
        assertTrue(ble.isBluetoothEnabled())

        ble.resetBluetooth(result)
        assertEquals("failed not implemented yet", events.last())
    }
}
