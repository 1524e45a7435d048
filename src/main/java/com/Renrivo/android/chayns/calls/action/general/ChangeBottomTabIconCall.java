package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Gives the bottom navigation's entry of the tapp itemId the icon iconName (a font icon's name or an image URL).
 */
public class ChangeBottomTabIconCall extends BaseChaynsCall {

    /**
     * The int is required, so a missing key refuses the call instead of running it with itemId 0.
     */
    @JSONRequired
    private int itemId;
    @JSONRequired
    private String iconName;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().changeBottomMenuItemIcon(itemId, iconName);
    }
}
