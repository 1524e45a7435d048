/*
 * Callbacks for an Airdentify scan subscriber: a device discovered, updated with its signal
 * percentage and an optional battery percentage, or lost; the whole list updated; and errors
 * carrying two boolean flags.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/** Receives the devices found by the Airdentify scan ([BleManager.subscribeAirdentify]). */
interface AirdentifySubscription
{
    fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean)
    fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)
    fun onAirdentifyUpdated(id: String, rssiPercent: Int, type: AirdentifyBase.Type, batteryPercent: Int?)
    fun onAirdentifyDiscovered(id: String, rssiPercent: Int, type: AirdentifyBase.Type)
    fun onAirdentifyListUpdated(list: Array<Airdentify>)
}
