/*
 * Plays background scanning through Nearby as the system would. Heard advertisements leave a
 * started-service intent, and deliver builds NearbyBeaconService with that intent and runs its
 * start command. Subscription callbacks fill a synchronized list, because they arrive from the
 * app's own threads while waitFor polls. A person and a beacon are each found once. With no
 * further advertisements, moving the main looper's clock on by 16 seconds then makes both lost.
 */
package com.renrivo.android.utilities.ble

import android.content.Intent
import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type
import com.renrivo.utilities.helper.crypto.Scramble
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class NearbyTest
{
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Runs the service for the intent Nearby sent, as the system does. */
    private fun deliver(): Intent
    {
        val intent = shadowOf(app as android.app.Application).nextStartedService
        Robolectric.buildService(NearbyBeaconService::class.java, intent).create().startCommand(0, 1)
        return intent
    }

    @Test
    fun backgroundScanReportsFoundAndLostPersonsAndBeacons()
    {
        bluetoothOn()
        BleManager.startNearbyBackgroundScanning(app, object : NearbySubscription
        {
            override fun onFound(id: String, os: String, type: Type) { events += "found $id $os $type" }
            override fun onLost(id: String, type: Type) { events += "lost $id $type" }
        })
        val (major, minor) = Scramble.scramblePersonIdToMajorMinor("123-45678")

        hear(iBeacon("00:11:22:33:44:21", airdentifyPersonIdBeaconProximityUUID_android, major, minor, -60))
        assertEquals(NearbyBeaconService::class.java.name, deliver().component!!.className)
        waitFor { events.size == 1 }
        // The person heard again at -65 is not a new find, so after the next delivery only the
        // beacon adds an event.
        hear(iBeacon("00:11:22:33:44:21", airdentifyPersonIdBeaconProximityUUID_android, major, minor, -65))
        hear(iBeacon("00:11:22:33:44:22", chaynsBeaconProximityUUID, 40000, 5, -70))
        deliver()
        waitFor { events.size == 2 }
        // The beacon has no person behind it: its os reads n/a and its id is major:minor.
        assertEquals(listOf("found 123-45678 android PersonId", "found 40000:5 n/a Beacon"), events)

        // idleMainLooper advances the looper clock by 16 seconds without real waiting; two
        // deliveries then run before the two lost events are awaited.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS)
        deliver()
        deliver()
        waitFor { events.size == 4 }
        assertEquals(setOf("lost 123-45678 PersonId", "lost 40000:5 Beacon"), events.drop(2).toSet())
        BleManager.stopNearbyBackgroundScanning(app)
    }
}
