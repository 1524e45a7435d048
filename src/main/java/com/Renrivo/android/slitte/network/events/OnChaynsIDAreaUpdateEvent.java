/*
 * An empty event type; the class alone carries the message.
 */
package com.Renrivo.android.slitte.network.events;

public class OnChaynsIDAreaUpdateEvent {
}
