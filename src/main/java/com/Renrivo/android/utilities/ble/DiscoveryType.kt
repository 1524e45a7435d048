package com.renrivo.android.utilities.ble

/** Why an [Airdentify] was reported. */
enum class DiscoveryType
{
    // None is declared first, so it has ordinal 0.
    None,
    Discovered,
    SignalChanged,
    Lost
}
