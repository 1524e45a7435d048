/*
 * Requests radio info from the call interface. When its Callback fires, the received
 * GetRadioInfoRetValue goes to the page's callback through injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class GetRadioInfoCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().getRadioInfo(new Callback<GetRadioInfoRetValue>() {
            @Override
            public void callback(GetRadioInfoRetValue data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    /**
     * Declares no fields of its own.
     */
    public static class GetRadioInfoRetValue {
    }
}
