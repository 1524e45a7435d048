/*
 * Carries the push message text as a single immutable string for receivers.
 */
package com.Renrivo.android.slitte.events;

public class OnPushArrivedEvent {
    private final String m_pushMessage;

    public OnPushArrivedEvent(String pushMessage) {
        m_pushMessage = pushMessage;
    }

    public String getPushMessage() {
        return m_pushMessage;
    }
}
