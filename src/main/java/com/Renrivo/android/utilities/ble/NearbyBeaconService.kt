/*
 * Receives Nearby Messages results delivered as intents and relays beacon found and lost events to
 * one shared receiver. onStartCommand only logs two optional extras before the base class queues
 * the intent. onHandleIntent then lets the Nearby messages client decode the intent into calls on
 * a NearbyMessageListener bound to this service. That listener in turn calls onFound or onLost
 * here, which pack the event into a Bundle.
 */
package com.renrivo.android.utilities.ble

import android.annotation.SuppressLint
import android.app.IntentService
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.nearby.Nearby
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.utilities.logger.Log
import com.renrivo.utilities.logger.LogData

/**
 * @suppress
 */
class NearbyBeaconService : IntentService(NearbyBeaconService::class.java.name) {


        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
                if(intent != null){
                        if(intent.hasExtra("NearbySubscriptionReceiver")){
                                Log.i(TAG, "hasExtra")
                                val x = intent.extras!!["NearbySubscriptionReceiver"]
                                Log.i(TAG, "hasExtra", LogData().add("x", x))
                        }
                        if(intent.hasExtra("Hello")){
                                Log.i(TAG, "hasExtra")
                                val x = intent.extras!!["Hello"]
                                Log.i(TAG, "hasExtra", LogData().add("x", x))
                        }
                }
                return super.onStartCommand(intent, flags, startId)
        }

        /// From IntentService
        @SuppressLint("MissingPermission")
        override fun onHandleIntent(intent: Intent?){
                if(intent != null) {
                        Nearby.getMessagesClient(applicationContext).handleIntent(intent, NearbyMessageListener(this@NearbyBeaconService))
                }
        }

        fun onFound(id: String, os: String, type: AirdentifyBase.Type){
                Log.v(TAG, "onFound: $id - $type")
                val bundle = Bundle()
                bundle.putString("key_id", id)
                bundle.putString("key_os", os)
                bundle.putSerializable("key_ty", type)
                // Found events go out with result code 42 and the id, os and type keys; nothing is
                // sent while no receiver has been set.
                receiver?.send(42, bundle)
        }
        fun onLost(id: String, type: AirdentifyBase.Type){
                Log.v(TAG, "onLost: $id -  $type")
                val bundle = Bundle()
                bundle.putString("key_id", id)
                bundle.putSerializable("key_ty", type)
                // Lost events use result code 99 and carry no os entry.
                receiver?.send(99, bundle)
        }

        companion object {
                private const val TAG = "com.renrivo.android.utilities.ble.NearbyBeaconService"

                /**
                 * Held in the companion object, so every service instance shares it and it stays
                 * set until it is replaced.
                 */
                private var receiver: NearbySubscriptionReceiver? = null
                fun setReceiver(receiver: NearbySubscriptionReceiver){
                        NearbyBeaconService.receiver = receiver
                }
        }
}
