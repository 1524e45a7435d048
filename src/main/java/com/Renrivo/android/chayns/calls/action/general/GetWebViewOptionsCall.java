/*
 * Reads the web view's background colour and scroll mode from the call interface and answers the
 * page's callback at once with both in a WebViewOptions, without waiting on any Callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Answers the web view's background colour and over-scroll mode (as SetWebViewOptionsCall takes them).
 */
public class GetWebViewOptionsCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(BaseCallsInterface bci) {
        injectJavascript(bci, callback, new WebViewOptions(bci.getCallInterface().getWebViewBackgroundColor(),
                bci.getCallInterface().getWebViewScrollMode()));
    }

    /**
     * Both getters are read in this same call, so the answer reflects the state at the moment of
     * the request; the field is named overScrollMode here, while SetWebViewOptionsCall takes it as
     * mode.
     */
    private static class WebViewOptions {
        private Integer color;
        private Integer overScrollMode;

        WebViewOptions(Integer color, Integer overScrollMode) {
            this.color = color;
            this.overScrollMode = overScrollMode;
        }
    }
}
