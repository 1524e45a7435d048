/*
 * Bit-flag helpers for Type: isType tests whether a type's flag overlaps a mask.
 */
@file:JvmName("AirdentifyBaseKt")

package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type

fun Type.isType(flags: Int): Boolean {
   return (this.flag.and(flags) != 0)
}

/**
 * Checked in the order Beacon, PersonId, DeviceId, so All maps to "iB" and Unknown to "??".
 */
fun Type.shortName(): String =
      if (Type.Beacon.isType(this.flag)) "iB"
      else if (Type.PersonId.isType(this.flag)) "iD"
      else if (Type.DeviceId.isType(this.flag)) "dV"
      else "??"
