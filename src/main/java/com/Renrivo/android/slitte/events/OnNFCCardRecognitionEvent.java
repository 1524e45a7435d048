/*
 * Carries one immutable flag saying whether a card connection is present.
 */
package com.Renrivo.android.slitte.events;

public class OnNFCCardRecognitionEvent {
    private final boolean m_connected;

    public OnNFCCardRecognitionEvent(boolean connected) {
        m_connected = connected;
    }

    public boolean isConnected() {
        return m_connected;
    }
}
