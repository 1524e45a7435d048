package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the device calls (GET_WINDOW_METRICS, GET_BATTERY_STATE, GET_DEVICE_STATE, …) of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsDeviceFactory {

    /**
     * Takes the web view like the other factories; it keeps no state.
     */
    public ChaynsDeviceFactory(IChaynsWebView webView) {
    }
}
