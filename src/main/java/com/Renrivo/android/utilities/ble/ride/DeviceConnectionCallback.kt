/*
 * Reports a device connecting or disconnecting, with address and optional name.
 */
package com.renrivo.android.utilities.ble.ride

interface DeviceConnectionCallback
{
    fun onConnectionStateChanged(connected: Boolean, name: String?, address: String)
}
