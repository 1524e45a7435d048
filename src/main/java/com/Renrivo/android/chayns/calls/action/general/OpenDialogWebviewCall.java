package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.google.gson.JsonObject;

/**
 * Opens the web dialog (the dialog page at param, or the app's own) over the screen and hands it obj; answers what
 * the dialog closes with (CloseDialogWebviewCall), null when it is closed without a result.
 */
public class OpenDialogWebviewCall extends BaseChaynsCall {

    private boolean showClose;
    private boolean useInAppBrowser;
    private boolean isWebDialog;
    private String param;
    /**
     * The only required field; the three flags default to false and param to null.
     */
    @JSONRequired
    private Object obj;
    /**
     * Not required; data is null when the dialog closes without a result.
     */
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().openDialogWebview(new Callback<JsonObject>() {
            @Override
            public void callback(JsonObject data) {
                injectJavascript(bci, callback, data);
            }
        }, showClose, useInAppBrowser, isWebDialog, param, obj);
    }
}
