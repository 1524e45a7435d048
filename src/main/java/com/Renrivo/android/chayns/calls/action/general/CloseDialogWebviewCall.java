package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * The web dialog's page closes it with its result param (handed to the opener's callback).
 */
public class CloseDialogWebviewCall extends BaseChaynsCall {

    /**
     * Both fields are optional: param may be null, and forceClose is false when left out.
     */
    private Object param;
    private boolean forceClose;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().closeDialogWebview(param, forceClose);
    }
}
