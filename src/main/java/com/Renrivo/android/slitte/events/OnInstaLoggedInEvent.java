/*
 * Same layout as the Apple and PayPal login events: an access code and a cancelled flag, both
 * final and set only by the constructor.
 */
package com.Renrivo.android.slitte.events;

public class OnInstaLoggedInEvent {
    private final String m_accessCode;
    private final boolean m_canceled;

    public OnInstaLoggedInEvent(String accessCode, boolean canceled) {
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
