package com.Renrivo.android.sdk.login.events;

/**
 * Posted on the EventBus when a sign-in is done.
 */
public class OnLoginDoneEvent {
}
