package com.Renrivo.android.sdk.login.events;

/**
 * Posted on the EventBus when the logout from all providers is done.
 */
public class OnLogoutDoneEvent {
}
