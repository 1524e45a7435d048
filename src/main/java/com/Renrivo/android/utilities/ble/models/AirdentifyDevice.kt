/*
 * Device identity whose id is the given deviceId. Its constructor argument rssiPercent is stored
 * in the base class's rssi field, and uid and battery are left null.
 */
package com.renrivo.android.utilities.ble.models

class AirdentifyDevice(
      macAddress: String,
      os: String,
      deviceId: String,
      rssiPercent: Int,
      txPower: Int
) : AirdentifyBase(
      AirdentifyBase.Type.DeviceId, macAddress, deviceId, os, rssiPercent, txPower, null, null) {

   fun deviceId(): String = id

   override fun toString(): String {
      return "AirdentifyDevice(deviceId='${deviceId()}', ${super.toString(false)})"
   }
}
