package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Removes the sub-tapp of this id (and closes it if the page is that sub-tapp's own screen).
 */
public class CloseOrRemoveSubTappCall extends BaseChaynsCall {

    /**
     * The id is required, so a missing key cannot silently target sub-tapp id 0.
     */
    @JSONRequired
    private int subTappId;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().removeSubTapp(subTappId);
    }
}
