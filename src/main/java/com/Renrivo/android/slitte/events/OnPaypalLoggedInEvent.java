/*
 * An access code with a cancelled flag, both final and set once, in the same layout as the Apple
 * and Insta login events.
 */
package com.Renrivo.android.slitte.events;

public class OnPaypalLoggedInEvent {
    private final String m_accessCode;
    private final boolean m_canceled;

    public OnPaypalLoggedInEvent(String accessCode, boolean canceled) {
        m_accessCode = accessCode;
        m_canceled = canceled;
    }

    public String getAccessCode() {
        return m_accessCode;
    }

    public boolean getCanceled() {
        return m_canceled;
    }
}
