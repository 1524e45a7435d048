/*
 * Lets a page subscribe to its own JavaScript errors. call passes listenerName and an anonymous
 * Callback to registerJSErroListener, and each AddErrorListenerCallResponse (line, column, source,
 * message) that the callback receives is sent back to the page under the required callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Reports the page's JavaScript errors whose message contains listenerName (all errors when it is empty).
 */
public class AddErrorListenerCall extends BaseChaynsCall {

    private String listenerName = "";
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().registerJSErroListener(listenerName, new Callback<AddErrorListenerCallResponse>() {
            @Override
            public void callback(AddErrorListenerCallResponse data) {
                // Runs once for each reported error, so the page's callback can fire many times
                // for one call.
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class AddErrorListenerCallResponse {
        private int line;
        private int col;
        private String sourceId;
        private String message;

        public AddErrorListenerCallResponse(int line, int col, String sourceId, String message) {
            this.line = line;
            this.col = col;
            this.sourceId = sourceId;
            this.message = message;
        }
    }
}
