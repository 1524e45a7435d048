/*
 * Turns Nearby Messages iBeacon sightings into Airdentify ids and reports them to
 * NearbyBeaconService. Messages that are not iBeacons, or whose proximity UUID matches none of the
 * three known UUIDs, are ignored. The two person-id UUIDs, one per platform, are decoded from
 * major and minor by Scramble into a PersonId. The third UUID gives a Beacon id built by
 * BleManager.formatDeviceId. Signal and distance changes are only logged and reach no other code.
 */
package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.IBeaconId
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogstashData

/**
 * @suppress
 */
class NearbyMessageListener(private val service: NearbyBeaconService) : MessageListener() {
    override fun onFound(message: Message) {
        super.onFound(message)
        if(message.isIBeacon){
            val beacon = IBeaconId.from(message)

            // The matching UUID alone decides the os string passed on: ios, android, or n/a for
            // beacons.
            if(beacon.proximityUuid == airdentifyPersonIdBeaconProximityUUID_iOS){
                val pid = Scramble.unscramblePersonId(beacon.major, beacon.minor)
                service.onFound(pid, "ios", AirdentifyBase.Type.PersonId)
            } else  if(beacon.proximityUuid == airdentifyPersonIdBeaconProximityUUID_android){
                val pid = Scramble.unscramblePersonId(beacon.major, beacon.minor)
                service.onFound(pid, "android", AirdentifyBase.Type.PersonId)
            } else if(beacon.proximityUuid == chaynsBeaconProximityUUID){
                // Major and minor are signed 16-bit values, so masking with 0xFFFF after widening
                // turns a major of -1 into 65535 instead of a negative number.
                service.onFound(BleManager.formatDeviceId(beacon.major.toInt() and 0xFFFF, beacon.minor.toInt() and 0xFFFF), "n/a", AirdentifyBase.Type.Beacon)
            }
        }
    }

    override fun onLost(message: Message) {
        super.onLost(message)
        if(message.isIBeacon){
            val beacon = IBeaconId.from(message)

            // Lost events treat both person-id UUIDs alike because no os is reported for losses.
            if( beacon.proximityUuid == airdentifyPersonIdBeaconProximityUUID_iOS || beacon.proximityUuid == airdentifyPersonIdBeaconProximityUUID_android){
                val pid = Scramble.unscramblePersonId(beacon.major, beacon.minor)
                service.onLost(pid, AirdentifyBase.Type.PersonId)
            } else if(beacon.proximityUuid == chaynsBeaconProximityUUID){
                service.onLost(BleManager.formatDeviceId(beacon.major.toInt() and 0xFFFF, beacon.minor.toInt() and 0xFFFF), AirdentifyBase.Type.Beacon)
            }
        }
    }

    override fun onBleSignalChanged(message: Message, signal: BleSignal) {
        super.onBleSignalChanged(message, signal)

        if(message.isIBeacon) {
            val beacon = IBeaconId.from(message)
            Log.v(TAG, "onBleSignalChanged" , LogstashData().add("beacon", beacon).add("signal", signal))
        }
    }

    override fun onDistanceChanged(message: Message, distance: Distance) {
        super.onDistanceChanged(message, distance)

        if(message.isIBeacon) {
            val beacon = IBeaconId.from(message)
            Log.v(TAG, "onDistanceChanged", LogstashData().add("beacon", beacon).add("distance", distance))
        }
    }

    companion object {
        private const val TAG = "com.renrivo.android.utilities.ble.MessageListener"
    }
}
