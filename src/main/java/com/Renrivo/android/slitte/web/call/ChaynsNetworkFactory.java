package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.NetworkFactory;
import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * The network calls of a web view (REGISTER_NETWORK_LISTENER): ChaynsWebView hands its NETWORK_LISTENER the
 * RegisterNetworkListenerResponse of each network change.
 */
public class ChaynsNetworkFactory implements NetworkFactory {

    private final IChaynsWebView webView;

    public ChaynsNetworkFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void registerNetworkListener(Callback<Object> callback) {
        // Each network change reaches the page through this callback; there is no call here that
        // removes it.
        webView.setCallback(ChaynsWebViewCallback.NETWORK_LISTENER, (IValueCallback<Object>) callback::callback);
    }

    /** The network the device is on now (a NetworkUtils.NETWORK_TYPE value) and whether it is connected. */
    public static class RegisterNetworkListenerResponse {
        /**
         * The enum's int value is kept rather than the enum, so the page receives a number.
         */
        private final int networkType;
        private final boolean isConnected;

        /**
         * networkType must not be null, since getValue is called on it.
         */
        public RegisterNetworkListenerResponse(NetworkUtils.NETWORK_TYPE networkType, boolean isConnected) {
            this.networkType = networkType.getValue();
            this.isConnected = isConnected;
        }

        public boolean isConnected() {
            return isConnected;
        }
    }
}
