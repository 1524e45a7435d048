package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/**
 * The chayns call bridge of ChaynsLocationWebView: the same calls, under the same name, with that web view's factories.
 */
public class ChaynsLocationCallsInterface extends GeneralCallsInterface {

    /**
     * Passing through to the GeneralCallsInterface constructor registers this bridge on the web
     * view under the same name, ChaynsCalls.
     */
    public ChaynsLocationCallsInterface(ChaynsCalls callInterface, ICallsWebview webView) {
        super(callInterface, webView);
    }
}
