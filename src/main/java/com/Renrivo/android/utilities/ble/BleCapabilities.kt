package com.renrivo.android.utilities.ble

/** What the phone sends over BLE, as bit flags. */
enum class BleCapabilities(val flag: Int)
{
    /**
     * Each entry holds its own bit, so capabilities combine with or.
     */
    ADVERTISE_PERSON_ID_IBEACON(0x01)
}
