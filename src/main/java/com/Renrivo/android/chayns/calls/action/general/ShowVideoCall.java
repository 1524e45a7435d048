/*
 * Hands the required url straight to the call interface's showVideo. There is no callback, so the
 * page gets no answer.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Plays the video of url full screen.
 */
public class ShowVideoCall extends BaseChaynsCall {

    @JSONRequired
    private String url;

    @Override
    public void call(BaseCallsInterface bci) {
        bci.getCallInterface().showVideo(url);
    }
}
