/*
 * A ResultReceiver that unpacks each result Bundle into an id, an AirdentifyBase type and, for
 * code 42, an OS string, then forwards them to the subscription.
 */
package com.renrivo.android.utilities.ble

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.renrivo.android.utilities.ble.models.AirdentifyBase

/** Hands what [NearbyBeaconService] sends (42 found, 99 lost) on to the [subscription]. */
class NearbySubscriptionReceiver(handler: Handler) : ResultReceiver(handler)
{
    var subscription: NearbySubscription? = null

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?)
    {
        // A null bundle or a missing id drops the result entirely.
        val id = resultData?.getString("key_id") ?: return
        // A missing type, or a value that isn't an AirdentifyBase.Type, becomes Unknown.
        val type = resultData.getSerializable("key_ty") as? AirdentifyBase.Type ?: AirdentifyBase.Type.Unknown
        when (resultCode)
        {
            // A missing OS becomes BleManager.OS_UNKNOWN; other result codes and a null
            // subscription are ignored.
            42 -> subscription?.onFound(id, resultData.getString("key_os") ?: BleManager.OS_UNKNOWN, type)
            99 -> subscription?.onLost(id, type)
        }
    }
}
