/*
 * Shows a text input dialog and returns its result later. The call interface gets dialog and a
 * Callback, and when that fires with a DialogInputResponse, the object goes to injectJavascript
 * under the page's callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Asks the user for a text; answers the button pressed and the text.
 */
public class ShowInputDialogCall extends BaseChaynsCall {

    @JSONRequired
    private ShowDialogCall.Dialog dialog;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // bci is final because the anonymous Callback still uses it after call has returned.
        bci.getCallInterface().showInputDialog(dialog, new Callback<DialogInputResponse>() {
            @Override
            public void callback(DialogInputResponse data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class DialogInputResponse {
        private int buttonType;
        private String text;

        public DialogInputResponse(int buttonType, String text) {
            this.buttonType = buttonType;
            this.text = text;
        }
    }
}
