/*
 * Opens the Facebook friends picker through the call interface and answers the page later. call
 * hands dialog and disabledIDs over; when the interface fires the Callback with a
 * ShowFBFriendsSelectDialogCallResponse, that object goes to injectJavascript with the page's
 * callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;

import java.util.ArrayList;

/**
 * Lets the user pick Facebook friends (those of disabledIDs can't be picked).
 */
public class ShowFBFriendsSelectDialogCall extends BaseChaynsCall {

    @JSONRequired
    private ShowDialogCall.Dialog dialog;
    private ArrayList<String> disabledIDs;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showFBFriendsDialog(dialog, disabledIDs, new Callback<ShowFBFriendsSelectDialogCallResponse>() {
            @Override
            public void callback(ShowFBFriendsSelectDialogCallResponse data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class ShowFBFriendsSelectDialogCallResponse {
        private int buttonType;
        /**
         * The picked friends as SelectDialogListItem objects, the same type the select dialog
         * uses, next to buttonType for the button that closed the dialog.
         */
        private ArrayList<SelectDialogListItem> selection;

        public ShowFBFriendsSelectDialogCallResponse(int buttonType, ArrayList<SelectDialogListItem> selection) {
            this.buttonType = buttonType;
            this.selection = selection;
        }
    }
}
