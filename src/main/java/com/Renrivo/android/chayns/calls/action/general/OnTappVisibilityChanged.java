/*
 * Registers for tapp visibility events and answers the page's callback with a one-entry map under
 * tappEvent that holds the event's ordinal.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Collections;

/**
 * Tells the page each time its tapp is shown, hidden or refreshed: {"tappEvent": a TappEvent ordinal}.
 */
public class OnTappVisibilityChanged extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().registerTappVisibilityChange(new Callback<TappEvent>() {
            @Override
            public void callback(TappEvent data) {
                // The ordinal is what is sent, so ON_SHOW gives 0, ON_HIDE 1 and ON_REFRESH 2;
                // reordering the enum changes what the page receives.
                injectJavascript(bci, callback, Collections.singletonMap("tappEvent", data.ordinal()));
            }
        });
    }

    public enum TappEvent {
        ON_SHOW,
        ON_HIDE,
        ON_REFRESH
    }
}
