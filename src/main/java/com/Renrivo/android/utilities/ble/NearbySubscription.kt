package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/** Receives the persons and beacons of the background scan ([BleManager.startNearbyBackgroundScanning]). */
interface NearbySubscription
{
    // os is BleManager.OS_UNKNOWN when the sender passed none.
    fun onFound(id: String, os: String, type: AirdentifyBase.Type)
    fun onLost(id: String, type: AirdentifyBase.Type)
}
