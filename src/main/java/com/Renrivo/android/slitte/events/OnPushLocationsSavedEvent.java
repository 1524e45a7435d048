/*
 * Carries one flag, fixed at construction, saying whether saving succeeded.
 */
package com.Renrivo.android.slitte.events;

public class OnPushLocationsSavedEvent {
    private final boolean m_success;

    public OnPushLocationsSavedEvent(boolean success) {
        m_success = success;
    }

    public boolean isSuccess() {
        return m_success;
    }
}
