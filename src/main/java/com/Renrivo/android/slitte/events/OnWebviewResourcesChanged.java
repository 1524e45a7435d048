/*
 * Carries no data; its posting alone is the signal to receivers.
 */
package com.Renrivo.android.slitte.events;

public class OnWebviewResourcesChanged {
}
