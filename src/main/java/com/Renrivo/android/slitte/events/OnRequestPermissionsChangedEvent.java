/*
 * Carries one success flag, fixed at construction, for receivers of the permission result.
 */
package com.Renrivo.android.slitte.events;

public class OnRequestPermissionsChangedEvent {
    private final boolean m_success;

    public OnRequestPermissionsChangedEvent(boolean success) {
        m_success = success;
    }

    public boolean isSuccess() {
        return m_success;
    }
}
