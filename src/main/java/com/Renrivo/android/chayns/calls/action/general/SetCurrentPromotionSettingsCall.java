/*
 * Passes the promotion group id, default animation, promotion list and showPlayer flag to the call
 * interface. The page's callback is answered with the PromotionRetValue that is delivered back.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class SetCurrentPromotionSettingsCall extends BaseChaynsCall {

    private String promotionGroupId;
    private PromotionAnimation defaultAnimation;
    private ArrayList<PromotionItem> promotions;
    /**
     * Boxed, so it can reach the interface as null rather than false.
     */
    private Boolean showPlayer;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().setCurrentPromotionSettings(promotionGroupId, defaultAnimation, promotions, showPlayer, new Callback<PromotionRetValue>() {
            @Override
            public void callback(PromotionRetValue data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    /**
     * Declares no fields of its own, and neither do PromotionItem and PromotionRetValue.
     */
    public static class PromotionAnimation {
    }

    public static class PromotionItem {
    }

    public static class PromotionRetValue {
    }
}
