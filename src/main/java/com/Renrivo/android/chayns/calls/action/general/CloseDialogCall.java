package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Closes the dialog that a dialog call of this page shows, as the user's cancel would.
 */
public class CloseDialogCall extends BaseChaynsCall {

    @Override
    public void call(BaseCallsInterface bci) {
        // Nothing is answered to the page.
        bci.getCallInterface().closeDialog();
    }
}
