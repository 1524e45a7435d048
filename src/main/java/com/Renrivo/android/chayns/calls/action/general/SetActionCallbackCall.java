/*
 * Checks that type is a valid ActionTypes index, then registers a Callback for that type with the
 * call interface. Each map the interface delivers goes to the page's callback unchanged.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

/**
 * Registers a callback for the actions of a type (an ActionTypes ordinal).
 */
public class SetActionCallbackCall extends BaseChaynsCall {

    private int type;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // TAPP_ACTION is the only value, so only type 0 registers anything; any other value
        // returns without effect.
        if (type >= 0 && type < ActionTypes.values().length) {
            bci.getCallInterface().setActionCallback(new Callback<Map<String, Object>>() {
                @Override
                public void callback(Map<String, Object> data) {
                    injectJavascript(bci, callback, data);
                }
            }, ActionTypes.values()[type]);
        }
    }

    public enum ActionTypes {
        TAPP_ACTION
    }
}
