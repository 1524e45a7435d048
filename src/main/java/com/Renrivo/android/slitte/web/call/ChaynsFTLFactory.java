package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the FTL calls (FTL_START, FTL_PLAY_SOUND, FTL_SET_VOLUME) of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsFTLFactory {

    /**
     * Takes the web view like the other factories; keeps no state.
     */
    public ChaynsFTLFactory(IChaynsWebView webView) {
    }
}
