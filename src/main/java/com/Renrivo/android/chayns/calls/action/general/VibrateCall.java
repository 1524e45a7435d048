package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Vibrates once in the pattern (ms off, on, off, ... as Vibrator takes it).
 */
public class VibrateCall extends BaseChaynsCall {

    @JSONRequired
    private long[] pattern;

    @Override
    public void call(BaseCallsInterface bci) {
        // The pattern is passed on unchanged. For example, {0, 200} starts at once and vibrates
        // for 200 ms.
        bci.getCallInterface().vibrate(pattern);
    }
}
