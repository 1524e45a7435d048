@file:JvmName("NearbyMessageListenerKt")

package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.Message

/**
 * @suppress
 */
val Message.isIBeacon: Boolean
    get() = namespace == "__reserved_namespace" && type == "__i_beacon_id"
