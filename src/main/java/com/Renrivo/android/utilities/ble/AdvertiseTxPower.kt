/*
 * Four advertising transmit power levels, declared from UltraLow up to High.
 */
package com.renrivo.android.utilities.ble

enum class AdvertiseTxPower
{
    UltraLow,
    Low,
    Medium,
    High
}
