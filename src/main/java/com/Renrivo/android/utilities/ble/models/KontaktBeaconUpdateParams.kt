package com.renrivo.android.utilities.ble.models

import android.content.Context
import com.kontakt.sdk.android.common.profile.IBeaconDevice
import com.renrivo.android.utilities.ble.BleMangerResult

/** A requested configuration update of the Kontakt.io beacon [id] ([uid] = its unique id). */
class KontaktBeaconUpdateParams(val id: String, val uid: String, val callback: BleMangerResult, val context: Context)
{
    /** The beacon as last seen by the scanner; set when it is sighted. */
    var device: IBeaconDevice? = null
    /**
     * Only setStarted sets this, and nothing here clears it.
     */
    var inProgress = false
        private set
    private var startTime = 0L

    fun setStarted()
    {
        inProgress = true
        // Before setStarted, startTime is 0, so runtime() returns the whole current clock value.
        startTime = System.currentTimeMillis()
    }

    /** Milliseconds since [setStarted]. */
    fun runtime(): Long = System.currentTimeMillis() - startTime
}
