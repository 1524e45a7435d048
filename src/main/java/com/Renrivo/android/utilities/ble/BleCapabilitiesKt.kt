/*
 * Tests whether a BleCapabilities flag shares any bit with a mask; the Short and ByteArray
 * overloads convert the mask to Int first.
 */
@file:JvmName("BleCapabilitiesKt")

package com.renrivo.android.utilities.ble

import com.renrivo.utilities.helper.extensions.toInt

fun BleCapabilities.hasCapability(flags: Int) = this.flag and flags != 0

fun BleCapabilities.hasCapability(flags: Short) = hasCapability(flags.toInt())

fun BleCapabilities.hasCapability(flags: ByteArray) = hasCapability(flags.toInt())
