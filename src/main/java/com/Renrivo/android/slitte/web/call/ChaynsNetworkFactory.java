package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the network calls of a web view (REGISTER_NETWORK_LISTENER); the call layer names no call that it
 * handles. Its response is what ChaynsWebView hands to NETWORK_LISTENER when the network changes.
 */
public class ChaynsNetworkFactory {

    public ChaynsNetworkFactory(IChaynsWebView webView) {
    }

    /** The network the device is on now (a NetworkUtils.NETWORK_TYPE value) and whether it is connected. */
    public static class RegisterNetworkListenerResponse {
        private final int networkType;
        private final boolean isConnected;

        public RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE networkType, boolean isConnected) {
            this.networkType = networkType.getValue();
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }
}
