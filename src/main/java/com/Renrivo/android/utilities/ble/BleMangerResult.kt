package com.renrivo.android.utilities.ble

/** The result of a [BleManager] call (advertising, beacon update). */
interface BleMangerResult
{
    fun onSuccess()
    // t defaults to null when a message alone describes the failure.
    fun onError(message: String, t: Throwable? = null)
}
