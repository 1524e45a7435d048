/*
 * Starts promotion playback through the call interface with the given promoId and the shuffle,
 * aliveForever and useLandscape flags. The page's callback is answered with the
 * PlayPromotionRetValue the interface delivers.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

public class PlayPromotionCall extends BaseChaynsCall {

    private String promoId;
    private boolean shuffle;
    private boolean aliveForever;
    private boolean useLandscape;
    /**
     * Not marked JSONRequired, unlike callback in ListFlicCall.
     */
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().playPromotion(promoId, shuffle, aliveForever, useLandscape, new Callback<PlayPromotionRetValue>() {
            @Override
            public void callback(PlayPromotionRetValue data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class PlayPromotionRetValue {
    }
}
