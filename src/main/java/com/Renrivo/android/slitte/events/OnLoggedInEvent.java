/*
 * Carries the success flag of a login attempt, set at construction.
 */
package com.Renrivo.android.slitte.events;

public class OnLoggedInEvent {
    private boolean m_success = false;

    public OnLoggedInEvent(boolean success) {
        this.m_success = success;
    }

    public boolean isSuccess() {
        return m_success;
    }
}
