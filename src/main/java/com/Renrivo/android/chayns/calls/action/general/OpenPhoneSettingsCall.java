package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Opens the phone's settings of this app (e.g. to grant a permission the user refused for good).
 */
public class OpenPhoneSettingsCall extends BaseChaynsCall {

    @Override
    public void call(BaseCallsInterface bci) {
        // Takes no parameters and answers nothing.
        bci.getCallInterface().openPhoneSettings();
    }
}
