/*
 * Forwards the flic button calls for pairing, unpairing and listing to the ChanysFlicManager
 * singleton, passing each argument and the caller's callback through unchanged. The manager is the
 * one that reports results, through those callbacks. The stored webview is not read by any of
 * these methods.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.ListFlicCall;
import com.Renrivo.android.chayns.calls.action.general.PairFlicCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.FlicFactory;
import com.Renrivo.android.slitte.manager.ChanysFlicManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsFlicFactory implements FlicFactory{

    private IChaynsWebView webview;

    public ChaynsFlicFactory(IChaynsWebView webview){
        this.webview = webview;
    }


    @Override
    public void pairFlicButton(Integer timeout, String deeplink, Integer advancedMode, Integer useDeepLink, Callback<PairFlicCall.PairResult> callback) {
        // The arguments go on exactly as received, and the callback is invoked by the manager, not
        // here.
        ChanysFlicManager.getInstance().pairButton(timeout, deeplink, advancedMode, useDeepLink, callback);
    }

    @Override
    public void unpairFlicButton(Integer timeout, String deeplink, Integer advancedMode, Callback<PairFlicCall.UnpairResult> result){
        ChanysFlicManager.getInstance().unpairButton(timeout, deeplink, advancedMode, result);
    }

    @Override
    public void listFlicButton(Callback<ListFlicCall.ListFlicResult> callback) {
        ChanysFlicManager.getInstance().listButtons(callback);
    }
}
