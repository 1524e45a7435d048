package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Shows the signed-in user's pay-by-app card (the QR code of the private account).
 */
public class OpenPBAQRCodeCall extends BaseChaynsCall {

    @Override
    public void call(BaseCallsInterface bci) {
        // Takes no parameters and answers nothing.
        bci.getCallInterface().showOPMQRCode();
    }
}
