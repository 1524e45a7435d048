package com.renrivo.android.utilities.ble.ride

/** The drive mode of the ride device: bits 0 (low) and 1 (high) of its drive characteristic. */
enum class DriveState(val value: Int)
{
    Neutral(0),
    Forward(1),
    Reverse(2),
    Unknown(3);

    companion object
    {
        @JvmStatic fun fromBits(low: Boolean, high: Boolean): DriveState
        {
            // Example: both bits set give 3, which is Unknown.
            val value = (if (low) 1 else 0) or (if (high) 2 else 0)
            // The two bits give 0..3, and all four values are mapped, so first always finds a
            // match.
            return values().first { it.value == value }
        }
    }
}
