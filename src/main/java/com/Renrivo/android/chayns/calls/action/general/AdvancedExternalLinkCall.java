/*
 * Opens an external URL by passing every page-supplied field to openExternalUrl in a single call;
 * nothing is reported back to the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class AdvancedExternalLinkCall extends BaseChaynsCall {

    @JSONRequired
    @SuppressWarnings("unused")
    private String siteId;
    private String color;
    private int colorMode;
    private String tappIdUrl;
    private String title;
    private boolean noPushCheck;
    /**
     * Defaults to true, so login stays on unless the request explicitly sets it to false.
     */
    private boolean login = true;
    private String param;

    @Override
    public void call(BaseCallsInterface bci) {
        // Without siteId the request is dropped silently.
        if (siteId != null) {
            bci.getCallInterface().openExternalUrl(siteId, color, colorMode, tappIdUrl, title, noPushCheck, login, param);
        }
    }
}
