/*
 * Asks the call interface whether Google Pay is available and injects the answer into the named
 * JavaScript callback.
 */
package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class GooglePayAvailableCall extends BaseChaynsCall
{
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci)
    {
        // Without a callback there is nowhere to report, so the check is skipped.
        if (callback != null) {
            bci.getCallInterface().isGooglePayAvailable(new Callback<GooglePayAvailableResponse>()
            {
                @Override
                public void callback(GooglePayAvailableResponse data)
                {
                    injectJavascript(bci, callback, data);
                }
            });
        }
    }

    /**
     * Holds the availability flag and is handed to injectJavascript as the callback's data.
     */
    public static class GooglePayAvailableResponse
    {
        private boolean available;

        public GooglePayAvailableResponse(boolean available)
        {
            this.available = available;
        }
    }
}
