package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Network calls (RegisterNetworkListenerCall).
 */
public interface NetworkFactory {

    /**
     * @param callback receives the network and whether it is connected, on each change
     */
    void registerNetworkListener(Callback<Object> callback);
}
