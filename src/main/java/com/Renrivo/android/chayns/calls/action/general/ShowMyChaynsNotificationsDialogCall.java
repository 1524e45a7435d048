package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Asks the app to offer the myChayns pushes of the site siteId, if the user turned them off.
 */
public class ShowMyChaynsNotificationsDialogCall extends BaseChaynsCall {

    @JSONRequired
    private String siteId;

    @Override
    public void call(BaseCallsInterface bci) {
        // No callback is passed, so the page learns nothing of the user's choice.
        bci.getCallInterface().showMyChaynsNotificationsDialog(siteId, null);
    }
}
