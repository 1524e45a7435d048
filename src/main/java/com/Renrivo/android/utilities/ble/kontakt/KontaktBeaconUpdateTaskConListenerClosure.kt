/*
 * Connection listener of a KontaktBeaconUpdateTask. Once the connection is open, it applies the
 * task's secure config request with a follow-up listener; on a connection error, it stores a
 * message in the task and marks it finished.
 */
package com.renrivo.android.utilities.ble.kontakt

import com.kontakt.sdk.android.ble.connection.ErrorCause
import com.kontakt.sdk.android.ble.connection.KontaktDeviceConnection
import com.renrivo.utilities.logger.Log

/** Writes the fetched secure config to the beacon once the connection to it is open. */
class KontaktBeaconUpdateTaskConListenerClosure(internal val task: KontaktBeaconUpdateTask)
      : KontaktDeviceConnection.ConnectionListener {

   override fun onConnected() {
      Log.v(KontaktBeaconUpdateTask.TAG, "onConnected - ${task.p.uid}")
      // task.cfg must be set before the connection opens; otherwise the !! throws here.
      task.kontaktDeviceConnection.applySecureConfig(task.cfg!!.secureRequest,
            KontaktBeaconUpdateTaskConListenerOnConnectedClosure1x1(this))
   }

   override fun onError(cause: ErrorCause?) {
      Log.w(KontaktBeaconUpdateTask.TAG, "connection error: $cause")
      task.errorMsg = "Unable to connect device ${task.p.uid} ($cause)"
      task.finished = true
   }
}
