/*
 * Wraps a ChaynsNetworkFactory.RegisterNetworkListenerResponse so it can travel as an event. The
 * response is passed through by reference, unchanged, to whoever receives it.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory;

public class OnNetworkChangeEvent {
    private final ChaynsNetworkFactory.RegisterNetworkListenerResponse m_response;

    public OnNetworkChangeEvent(ChaynsNetworkFactory.RegisterNetworkListenerResponse response) {
        m_response = response;
    }

    public ChaynsNetworkFactory.RegisterNetworkListenerResponse getResponse() {
        return m_response;
    }
}
