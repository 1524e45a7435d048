/*
 * Opens a list selection dialog. call passes dialog and the page's entries to the call interface;
 * when the interface calls back with a ShowSelectDialogCallResponse, that response goes to
 * injectJavascript with the page's callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;

import java.util.ArrayList;

/**
 * Lets the user pick entries of list; answers the button pressed and the selection.
 */
public class ShowSelectDialogCall extends BaseChaynsCall {

    @JSONRequired
    private ShowDialogCall.Dialog dialog;
    private ArrayList<SelectDialogListItem> list;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showSelectDialog(dialog, list, new Callback<ShowSelectDialogCallResponse>() {
            @Override
            public void callback(ShowSelectDialogCallResponse data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class ShowSelectDialogCallResponse {
        private int buttonType;
        /**
         * The chosen entries as SelectDialogListItem objects, together with buttonType for the
         * button that closed the dialog.
         */
        private ArrayList<SelectDialogListItem> selection;

        public ShowSelectDialogCallResponse(int buttonType, ArrayList<SelectDialogListItem> selection) {
            this.buttonType = buttonType;
            this.selection = selection;
        }
    }
}
