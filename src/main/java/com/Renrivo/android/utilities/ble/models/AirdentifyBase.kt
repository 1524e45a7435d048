/*
 * Holds the shared state of one detected BLE identity: current rssi, a rolling RSSI history,
 * battery level, timestamps and change flags. Callers feed real sightings through update and
 * synthetic ones through calcUpdate. They read change state with the read-and-clear methods
 * hasChanged and hasAvgChanged. Age is judged from the last real sighting against BleManager's
 * device and history timeouts, and markExpired makes every later update a no-op. getCbType copies
 * the current values into an Airdentify, and equality depends only on runtime class, type and id.
 */
package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.Airdentify
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.DiscoveryType
import java.util.Objects
import kotlin.math.max
import kotlin.math.min

abstract class AirdentifyBase(
      val type: Type,
      private val macAddress: String,
      val id: String,
      val os: String,
      var rssi: Int,
      var txPower: Int,
      val uid: String? = null,
      var batteryPercent: Int? = null
) {
   var lostDevice = false
   var newDevice = false
   var configPending = false

   /**
    * History window is BleManager.nearbyHistoryTimeout; every addValue result here is read as a
    * change of the average.
    */
   private var _lastRssiValues = RssiHistory(BleManager.nearbyHistoryTimeout)

   private var _expired = false
   private var _rssiChanged = false
   private var _rssiAvgChanged = false

   /**
    * _lastSeen moves only on real sightings, while _lastUpdate also moves on calcUpdate.
    */
   private var _lastSeen = System.currentTimeMillis()
   private var _lastUpdate = System.currentTimeMillis()

   private val lastUpdate: Long
      get() = System.currentTimeMillis() - _lastUpdate

   private val rssiPercent: Int
      get() = BleManager.calculateRssiPercentage(rssi)

   private val avgRssiPercent: Int
      get() = BleManager.calculateRssiPercentage(_lastRssiValues.avgRssi)

   private val avgDistance: Double
      get() = BleManager.calculateDistance(_lastRssiValues.avgRssi, txPower)

   internal fun lastSeen(): Long = System.currentTimeMillis() - _lastSeen

   internal fun distance(): Double = BleManager.calculateDistance(rssi, txPower)

   /**
    * The first rssi seeds the history, txPower is clamped to at most 0, and a negative battery
    * value becomes null.
    */
   init {
      newDevice = true
      if (this.txPower > 0) this.txPower = 0
      _lastRssiValues.addValue(this.rssi)
      batteryPercent?.let {
         if (it < 0) this.batteryPercent = null
      }
   }

   /**
    * Ignored once expired. A negative batteryPercent keeps the previous value, and a lost device
    * seen again is flagged as new.
    */
   fun update(rssi: Int, batteryPercent: Int) {
      if (_expired)
         return

      if (this._lastRssiValues.addValue(rssi)) {
         _rssiAvgChanged = true
      }
      if (this.rssi != rssi) {
         _rssiChanged = true
         this.rssi = rssi
      }
      if (batteryPercent >= 0) this.batteryPercent = batteryPercent
      if (lostDevice) {
         lostDevice = false
         newDevice = true
      }
      _lastSeen = System.currentTimeMillis()
      _lastUpdate = _lastSeen
   }

   fun calcUpdate() {
      // Integer division gives steps of 25 per 2 s unseen. At 5000 ms the ratio is 2*25=50, so
      // rssi -70 adds -3500; under 2000 ms the ratio is 0 and max keeps the multiplier at 1.
      val historyRatio = (lastSeen() / 2000).toInt() * 25
      val calcRssi = rssi * max(1, historyRatio)
      if (_lastRssiValues.addValue(calcRssi))
         _rssiAvgChanged = true
      _lastUpdate = System.currentTimeMillis()
   }

   fun hasAvgChanged(): Boolean {
      return if (_rssiAvgChanged) {
         _rssiAvgChanged = false
         true
      } else false
   }

   /**
    * Clears both flags. Because hasAvgChanged also consumes _rssiAvgChanged, only the first of the
    * two calls sees an average change.
    */
   fun hasChanged(): Boolean {
      var retVal = false
      if (_rssiChanged) {
         _rssiChanged = false
         retVal = true
      }
      if (_rssiAvgChanged) {
         _rssiAvgChanged = false
         retVal = true
      }
      return retVal
   }

   fun hasExpired(): Boolean {
      // Uses the smaller timeout, while outOfTimeRange uses the larger. With 10000 and 30000, for
      // example, a device is expired after 10 s but out of range only after 30 s.
      val actual = min(BleManager.nearbyDeviceTimeout, BleManager.nearbyHistoryTimeout)
      return lastSeen() > actual || _expired
   }

   fun outOfTimeRange(): Boolean {
      val actual = max(BleManager.nearbyDeviceTimeout, BleManager.nearbyHistoryTimeout)
      return lastSeen() > actual || _expired
   }

   /**
    * True when more than 1000 ms have passed since the last update or calcUpdate.
    */
   fun needUpdate(): Boolean = lastUpdate > UpdateTimeout

   fun getCbType(dType: DiscoveryType): Airdentify {
      return Airdentify(id,
            rssi,
            _lastRssiValues.avgRssi,
            txPower,
            rssiPercent,
            avgRssiPercent,
            distance(),
            avgDistance,
            batteryPercent,
            type, os, dType, uid, configPending, _lastSeen)
   }

   /**
    * macAddress, rssi and other mutable fields are ignored, which keeps equals consistent with
    * hashCode over id and type.
    */
   override fun equals(other: Any?): Boolean {
      if (other == null) return false
      if (other.javaClass != this.javaClass) return false
      val base = other as AirdentifyBase
      if (base.type != type) return false
      return base.id == id
   }

   override fun hashCode(): Int {
      return Objects.hash(id, type)
   }

   override fun toString(): String {
      return toString(true)
   }

   /**
    * The short form omits the type and id prefix so that subclasses can wrap it with their own
    * name and keys.
    */
   fun toString(full: Boolean): String {
      return if (full) {
         "AirdentifyBase(" +
               "type=$type, " +
               "id='$id', " +
               "os='$os', " +
               "macAddress='$macAddress', " +
               "rssi=$rssi, " +
               "rssiPercent=$rssiPercent" +
               "txPower=$txPower, " +
               "uid=$uid, " +
               "distance=${distance()}, " +
               "batteryPercent=$batteryPercent, " +
               "timeStamp=${lastSeen()}, " +
               "newDevice=$newDevice, " +
               "lostDevice=$lostDevice)"
      } else {
         "os='$os', " +
               "macAddress='$macAddress', " +
               "rssi=$rssi, " +
               "txPower=$txPower, " +
               "rssiPercent=$rssiPercent, " +
               "uid=$uid, " +
               "distance=${distance()}, " +
               "batteryPercent=$batteryPercent, " +
               "timeStamp=${lastSeen()}, " +
               "newDevice=$newDevice, " +
               "lostDevice=$lostDevice"
      }
   }

   internal fun markExpired() {
      _expired = true
   }

   /**
    * Single-bit flags that can be combined into masks; All has every bit set, so any nonzero type
    * matches it.
    */
   enum class Type(val flag: Int) {
      Unknown(0x00),
      PersonId(0x01),
      DeviceId(0x02),
      Beacon(0x04),
      All(0xFFFFFFFF.toInt());

      val value = flag
   }

   companion object {
      const val UpdateTimeout = 1000
   }
}
