package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/**
 * Airdentifed Beacon Information
 * @property[id]                  Network Address
 * @property[rssi]                Raw RSSI (strength)
 * @property[avgRssi]             Average RSSI value
 * @property[txPower]             Transmitted power
 * @property[signal]              Signal strength in percent
 * @property[avgSignal]           The average signal strength in percent
 * @property[distance]            The distance value
 * @property[avgDistance]         The average distance value
 * @property[battery]             Battery level of the beacon
 * @property[type]                [AirdentifyBase.Type] of this beacon
 * @property[os]                  OS of the beacon
 * @property[dType]               How this beacon has been discovered
 * @property[uid]                 Unique identifier of this beacon
 * @property[cfgPending]          Whether this beacon signals a config change
 * @property[timeStamp]           Timestamp of the last incoming signal of this Airdentify
 */
open class Airdentify(
        val id: String = "",
        val rssi: Int = 0,
        val avgRssi: Int = 0,
        val txPower: Int = 0,
        val signal: Int = 0,
        val avgSignal: Int = 0,
        val distance: Double = -1.0,
        val avgDistance: Double = -1.0,
        val battery: Int? = null,
        val type: AirdentifyBase.Type = AirdentifyBase.Type.Unknown,
        val os: String = "",
        val dType: DiscoveryType = DiscoveryType.None,
        val uid: String? = null,
        val cfgPending: Boolean = false,
        val timeStamp: Long = 0
){
    /**
     * Omits rssi, avgRssi, txPower and avgDistance, so the text cannot be used to compare raw or
     * averaged readings.
     */
    override fun toString(): String {
        return "Airdentify(id='$id', signal=$signal, avgSignal=$avgSignal,, signal=$signal, avgSignal=$avgSignal, distance=$distance, battery=$battery, type=$type, os='$os', dType=$dType, uid=$uid, cfgPending=$cfgPending, timeStamp=$timeStamp)"
    }

    /**
     * Milliseconds since timeStamp by the wall clock. With the default timeStamp of 0 this is the
     * whole epoch time, so an instance that was never stamped reads as seen very long ago.
     */
    fun lastSeen(): Long{
        return System.currentTimeMillis() - timeStamp
    }
}
