/*
 * Wraps one AirdentifySubscription together with an integer filter and forwards callbacks to it,
 * passing type-specific events only when isType accepts the event's type for that filter. Error
 * reports always go through unfiltered. List updates are trimmed to the matching elements.
 * Equality and hashing cover both the subscription and the filter, so the same subscription
 * registered with two filters counts as two holders.
 */
package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.isType

import java.util.Objects

/**
 * @suppress
 */
class AirdentifySubscriptionHolder(val subscription: AirdentifySubscription, val filter: Int){
    fun onError(message: String, bluetoothCycle: Boolean, phoneRestart: Boolean) {
        subscription.onError(message, bluetoothCycle, phoneRestart)
    }

    fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
        // Lost, updated and discovered events of a rejected type are dropped silently.
        if(isType(type, filter)){
            subscription.onAirdentifyLost(id, type)
        }
    }

    fun onAirdentifyUpdated(id: String, rssiPercent: Int, type: AirdentifyBase.Type, batteryPercent: Int?) {
        if(isType(type, filter)){
            subscription.onAirdentifyUpdated(id, rssiPercent, type, batteryPercent)
        }
    }

    fun onAirdentifyDiscovered(id: String, rssiPercent: Int, type: AirdentifyBase.Type) {
        if(isType(type, filter)){
            subscription.onAirdentifyDiscovered(id, rssiPercent, type)
        }
    }

    fun onAirdentifyListUpdated(list: Array<Airdentify>) {
        // Builds a new array, and an empty result is still delivered.
        subscription.onAirdentifyListUpdated(list.filter { isType(it.type, filter) }.toTypedArray())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AirdentifySubscriptionHolder

        if (subscription != other.subscription) return false
        if (filter != other.filter) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(subscription, filter)
    }
}
