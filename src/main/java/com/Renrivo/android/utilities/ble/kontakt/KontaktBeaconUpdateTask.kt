/*
 * Pushes a secure configuration to one Kontakt beacon and reports the outcome through p.callback.
 * doInBackground starts an async cloud fetch of the device's secure config. On success, that fetch
 * connects to the device through kontaktDeviceConnection. The connection listener and its write
 * listener later call updateKontaktCloud with the device's write response. Callbacks on other
 * threads signal progress only through the shared fields finished, success, errorMsg, throwable
 * and cfg, while doInBackground polls finished until it is set or 60 seconds pass.
 */
package com.renrivo.android.utilities.ble.kontakt

import android.os.AsyncTask
import com.kontakt.sdk.android.ble.connection.KontaktDeviceConnection
import com.kontakt.sdk.android.ble.connection.KontaktDeviceConnectionFactory
import com.kontakt.sdk.android.ble.connection.WriteListener
import com.kontakt.sdk.android.cloud.KontaktCloud
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.model.Config
import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import com.renrivo.utilities.helper.Wait
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData
import java.util.concurrent.TimeoutException

class KontaktBeaconUpdateTask(internal var p: KontaktBeaconUpdateParams)
      : AsyncTask<Unit, Unit, Boolean>() {

   companion object {
      const val TAG = "com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask"
   }

   /**
    * Set only by a successful secure-config fetch. updateKontaktCloud needs it to apply the
    * device's write response.
    */
   var cfg: Config? = null
   /**
    * Built in init with conListener; connect() is called only after cfg has been fetched.
    */
   val kontaktDeviceConnection: KontaktDeviceConnection
   /**
    * Completion flag polled by doInBackground. Every terminal path in the callbacks sets it, and
    * the result is then read from success.
    */
   internal var finished = false
   /**
    * The write listener sets this to true before calling updateKontaktCloud; only a cloud error
    * sets it back to false.
    */
   internal var success = false
   var errorMsg: String = "Unknown error"

   internal var throwable: Throwable? = null
   /**
    * Declared above init, so it is already initialised when init passes it to the connection
    * factory; it receives this so the listener can reach the task's fields.
    */
   private val conListener: KontaktDeviceConnection.ConnectionListener = KontaktBeaconUpdateTaskConListenerClosure(this)
   private val cloud: KontaktCloud = KontaktCloudFactory.create()

   init {
      // p.device must be non-null, or construction throws.
      kontaktDeviceConnection = KontaktDeviceConnectionFactory.create(
            p.context,
            p.device!!, conListener)
   }

   override fun doInBackground(vararg params: Unit?): Boolean {
      Log.v(TAG, "updating device config - ${p.uid}")

      // Returns at once, since the fetch result arrives on a callback.
      fetchKontaktSecureConfig(p.device!!)

      // poll for completion, giving up after 60 seconds
      var remainTime = 60000L
      // At most 600 checks, 100 ms apart. For example, if finished becomes true 250 ms in, the
      // fourth check returns success.
      do {
         if (finished) {
            return success
         }
         Wait.sleep(100)
         remainTime -= 100
      } while (remainTime > 0)

      // The timeout path replaces any errorMsg and throwable set by the callbacks.
      errorMsg = "Timeout"
      throwable = TimeoutException("The operation has timed out")
      return false
   }

   /**
    * Runs on the main thread with doInBackground's result; on failure, throwable may still be
    * null.
    */
   override fun onPostExecute(result: Boolean) {
      if (result) {
         Log.v(TAG, "beacon update successful (${p.runtime()})")
         p.callback.onSuccess()
      } else {
         Log.e(TAG, throwable, errorMsg)
         p.callback.onError(errorMsg, throwable)
      }
   }

   private fun fetchKontaktSecureConfig(device: RemoteBluetoothDevice) {
      val uid = device.uniqueId
      Log.i(TAG, "fetchKontaktSecureConfig - $uid")
      try {
         cloud
               .configs()
               .secure()
               .withIds(uid)
               .execute(object : CloudCallback<Configs> {
                  override fun onSuccess(response: Configs?, headers: CloudHeaders?) {
                     // Exactly one config is required; a null, empty or multi-entry response
                     // finishes the task without connecting.
                     if (response != null && response.content != null && response.content.size == 1) {
                        Log.i(TAG, "fetchKontaktSecureConfig - onSuccess - $uid")
                        cfg = response.content[0]
                        // The flow continues in conListener once the device connects.
                        kontaktDeviceConnection.connect()
                     } else {
                        errorMsg = "No single secure config for $uid"
                        finished = true
                     }
                  }

                  override fun onError(error: CloudError?) {
                     try {
                        val data = LogData()
                              .add("errorMsg", error?.message)
                              .add("errId", error?.id)
                              .add("errStatus", error?.status)
                        // Each detail adds two keys per field, prefixed m_ for the message and e_
                        // for the error.
                        if (error?.details != null) {
                           for (it in error.details) {
                              data.add("m_${it.field}", it.message)
                              data.add("e_${it.field}", it.error)
                           }
                        }
                        Log.w(TAG, "fetchKontaktSecureConfig", data)
                        errorMsg = "Unable to fetch secure config - ${error?.message ?: "unknown error"}"
                     } catch (e: Throwable) {
                        errorMsg = "Error during error handling"
                        throwable = e
                        Log.e(TAG, throwable, "fetchKontaktSecureConfig - $errorMsg")
                     }
                     // Set even when logging the error threw, so the poll loop stops.
                     finished = true
                  }
               })
      } catch (e: Throwable) {
         Log.w(TAG, e, "fetchKontaktSecureConfig - $uid")
         throwable = e
      }
   }

   /**
    * Called from the write listener after a successful device write, when success is already true.
    * Returning on a null cfg therefore ends the task as successful.
    */
   internal fun updateKontaktCloud(writeResponse: WriteListener.WriteResponse) {
      if (cfg == null) {
         Log.w(TAG, "updateKontaktCloud - no config")
         finished = true
         return
      }
      // Merges the device's write response into cfg before sending it back to the cloud on a fresh
      // KontaktCloud instance.
      cfg!!.applySecureResponse(writeResponse.extra, writeResponse.unixTimestamp)
      KontaktCloudFactory.create()
            .devices()
            .applySecureConfigs(arrayOf(cfg!!))
            .execute(object : CloudCallback<Configs> {
               override fun onSuccess(response: Configs?, headers: CloudHeaders) {
                  Log.i(TAG, "updateKontaktCloud")
                  // Leaves success as the write listener set it, so the task reports success.
                  finished = true
               }

               override fun onError(error: CloudError) {
                  Log.e(TAG, "updateKontaktCloud: $error")
                  errorMsg = "Unable to update the cloud - ${error.message}"
                  success = false
                  finished = true
               }
            })
   }
}
