/*
 * Handles the outcome of a config write to the device on behalf of the task reached through the
 * connection-listener closure. A successful write with a response marks the task successful and
 * hands the response to updateKontaktCloud, and a write failure finishes the task with an error
 * message.
 */
package com.renrivo.android.utilities.ble.kontakt

import com.kontakt.sdk.android.ble.connection.ErrorCause
import com.kontakt.sdk.android.ble.connection.WriteListener
import com.renrivo.utilities.logger.Log

class KontaktBeaconUpdateTaskConListenerOnConnectedClosure1x1 internal constructor(
      private val listener: KontaktBeaconUpdateTaskConListenerClosure) : WriteListener {

   private val task: KontaktBeaconUpdateTask
      get() = listener.task

   override fun onWriteSuccess(response: WriteListener.WriteResponse?) {
      if (response == null) {
         Log.w(KontaktBeaconUpdateTask.TAG, "writeConfig - no response")
         task.errorMsg = "Write succeeded, but with no response ${task.p.uid}"
         // Neither finished nor success is set here, so the task ends only through its 60-second
         // timeout.
         return
      }
      Log.v(KontaktBeaconUpdateTask.TAG, "onWriteSuccess")
      task.success = true
      task.updateKontaktCloud(response)
   }

   override fun onWriteFailure(cause: ErrorCause?) {
      Log.w(KontaktBeaconUpdateTask.TAG, "onWriteFailure: $cause")
      task.errorMsg = "Unable to write device ${task.p.uid}"
      if (cause != null) {
         // Appends the cause's name, ordinal and enum class directly after the uid, with no
         // separator.
         task.errorMsg += "${cause.name} (${cause.ordinal})/[${cause.declaringJavaClass.canonicalName}]"
      }
      task.finished = true
   }
}
