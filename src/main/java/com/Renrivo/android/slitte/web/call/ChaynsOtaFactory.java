package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the OTA calls (OTA_*) of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsOtaFactory {

    /**
     * Takes the web view like the other factories; keeps no state.
     */
    public ChaynsOtaFactory(IChaynsWebView webView) {
    }
}
