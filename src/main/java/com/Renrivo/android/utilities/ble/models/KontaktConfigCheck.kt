package com.renrivo.android.utilities.ble.models

/** A Kontakt.io beacon whose configuration is checked in the Kontakt cloud ([uid] = its unique id). */
class KontaktConfigCheck(val id: String, val mac: String, val uid: String)
{
    /**
     * Stays 0 until a check is recorded.
     */
    var lastConfigCheck: Long = 0
}
