/*
 * Person identity whose id is the given personId, with uid and battery left null; personId only
 * aliases id, for toString.
 */
package com.renrivo.android.utilities.ble.models

class AirdentifyPerson(
      macAddress: String,
      os: String,
      personId: String,
      rssi: Int,
      txPower: Int
) : AirdentifyBase(
      AirdentifyBase.Type.PersonId, macAddress, personId, os, rssi, txPower, null, null) {

   private val personId: String
      get() = id

   override fun toString(): String {
      return "AirdentifyPerson(personId='$personId', ${super.toString(false)})"
   }
}
