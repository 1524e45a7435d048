package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Makes a QR code of text: with a callback it answers the code's PNG as a data URL, without one it shows the code.
 */
public class CreateQRCodeCall extends BaseChaynsCall {

    @JSONRequired
    private String text;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // Without a callback the code is shown, and nothing is answered to the page.
        if (callback == null) {
            bci.getCallInterface().showQRCode(text);
            return;
        }
        bci.getCallInterface().generateQRCode(text, new Callback<String>() {
            @Override
            public void callback(String data) {
                // A null result stays null and is not turned into a bare prefix. For example, data
                // "abc" becomes "data:image/png;base64,abc".
                injectJavascript(bci, callback, data != null ? "data:image/png;base64," + data : null);
            }
        });
    }
}
