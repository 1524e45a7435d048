package com.renrivo.android.utilities.ble.ride

import android.bluetooth.BluetoothDevice

/** Receives the ride devices found by [RideManager.scanForDevices]. */
interface ListDevicesCallback
{
    // onResult gets one device per call; onError gets only a message.
    fun onResult(device: BluetoothDevice)
    fun onError(message: String)
}
