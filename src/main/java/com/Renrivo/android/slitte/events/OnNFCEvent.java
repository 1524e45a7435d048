/*
 * Carries one immutable flag reporting whether NFC is enabled.
 */
package com.Renrivo.android.slitte.events;

public class OnNFCEvent {
    private final boolean m_enabled;

    public OnNFCEvent(boolean enabled) {
        m_enabled = enabled;
    }

    public boolean isEnabled() {
        return m_enabled;
    }
}
