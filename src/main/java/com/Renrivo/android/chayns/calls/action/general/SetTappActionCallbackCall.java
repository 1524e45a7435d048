package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

/**
 * Answers, instead of a reload, the URL parameters with which the app selects the page's tapp anew when they carry a
 * tappAction.
 */
public class SetTappActionCallbackCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // Stays registered; each such parameter set answers callback.
        bci.getCallInterface().setTappActionCallback(new Callback<Map<String, Object>>() {
            @Override
            public void callback(Map<String, Object> data) {
                injectJavascript(bci, callback, data);
            }
        });
    }
}
