/*
 * Immutable event holding two flags fixed at construction. SlitteDataConnector posts fromServer
 * true after saving tapps, and false after updating access groups.
 */
package com.Renrivo.android.slitte.network.events;

public class OnTabsChangedEvent {
    private final boolean m_fromServer;
    private final boolean m_selectFirstTapp;

    public OnTabsChangedEvent(boolean fromServer, boolean selectFirstTapp) {
        m_fromServer = fromServer;
        m_selectFirstTapp = selectFirstTapp;
    }

    public boolean isFromServer() {
        return m_fromServer;
    }

    public boolean isSelectFirstTapp() {
        return m_selectFirstTapp;
    }
}
