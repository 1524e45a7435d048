package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * TAKE_PHOTO: the user takes or chooses a picture, the page gets its URL (null without a picture). Options are the
 * picture upload's settings, which BaseFragmentActivity asks the web view for (IChaynsWebView.getImageOptions); no call
 * sets any.
 */
public class UploadImageCall extends BaseChaynsCall {

    @JSONRequired
    @SuppressWarnings("unused")
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        _requestHandler.getCallInterface().takePhoto(new Callback<String>() {
            @Override
            public void callback(final String url) {
                // url is null when no picture was taken, and the page receives it as null.
                injectJavascript(_requestHandler, callback, url);
            }
        });
    }

    /**
     * This class has no fields.
     */
    public static class Options {
    }
}
