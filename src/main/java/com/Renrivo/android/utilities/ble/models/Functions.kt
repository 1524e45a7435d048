package com.renrivo.android.utilities.ble.models

// Plain-function form of the extension, as its callers use it.

fun isType(type: AirdentifyBase.Type, flags: Int): Boolean = type.isType(flags)
