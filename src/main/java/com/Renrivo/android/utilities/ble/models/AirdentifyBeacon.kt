/*
 * Beacon identity whose id is derived from major and minor by BleManager.formatDeviceId. It keeps
 * major and minor only to show them in toString.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.BleManager

class AirdentifyBeacon(
      macAddress: String,
      os: String,
      private val major: Int,
      private val minor: Int,
      uid: String,
      rssi: Int,
      txPower: Int,
      batteryPercent: Int? = null
) : AirdentifyBase(
      AirdentifyBase.Type.Beacon, macAddress, BleManager.formatDeviceId(major, minor), os, rssi, txPower, uid, batteryPercent) {

   /**
    * Wraps the base class's short form with id, major and minor.
    */
   override fun toString(): String {
      return "AirdentifyBeacon(id: $id, major=$major, minor=$minor, ${super.toString(false)})"
   }
}
