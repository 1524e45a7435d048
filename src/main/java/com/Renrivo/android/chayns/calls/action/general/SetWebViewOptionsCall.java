package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Sets the web view's background colour (ARGB int) and over-scroll mode (View.OVER_SCROLL_*), each if given.
 */
public class SetWebViewOptionsCall extends BaseChaynsCall {

    private Integer color;
    private Integer mode;

    @Override
    public void call(BaseCallsInterface bci) {
        // A null value leaves that setting unchanged; 0 is a colour, transparent black.
        if (color != null) {
            bci.getCallInterface().setWebViewBackgroundColor(color);
        }
        if (mode != null) {
            bci.getCallInterface().setWebViewOverScrollMode(mode);
        }
    }
}
