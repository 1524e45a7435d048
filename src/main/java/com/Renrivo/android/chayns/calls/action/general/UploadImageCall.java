package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * No action of General names this call: only its Options travel, through the web view to the picture upload.
 */
public class UploadImageCall extends BaseChaynsCall {

    @Override
    public void call(BaseCallsInterface bci) {
    }

    public static class Options {
    }
}
