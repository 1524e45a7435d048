package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the SumUp card payment calls of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsSumupPaymentFactory {

    /**
     * Takes the web view like the other factories; keeps no state.
     */
    public ChaynsSumupPaymentFactory(IChaynsWebView webView) {
    }
}
