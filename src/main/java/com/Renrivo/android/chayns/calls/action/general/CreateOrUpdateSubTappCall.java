package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Tapp;

/**
 * Adds the sub-tapp of the page's tapp, or changes the one of the same tappID.
 */
public class CreateOrUpdateSubTappCall extends BaseChaynsCall {

    /**
     * A JSON without subTappItem, or with it null, refuses the call before anything is created.
     */
    @JSONRequired
    private Tapp subTappItem;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().createOrUpdateSubTapp(subTappItem);
    }
}
