package com.renrivo.android.utilities.ble

// Plain-function form of the extension, as its caller uses it.

fun hasCapability(capability: BleCapabilities, flags: Int): Boolean = capability.hasCapability(flags)
