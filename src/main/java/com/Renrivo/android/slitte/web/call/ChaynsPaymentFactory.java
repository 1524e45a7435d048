package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * The payment calls of a web view. Google Pay is a billing service that is not rebuilt here: it answers unavailable,
 * unless a test's own call sets it otherwise.
 */
public class ChaynsPaymentFactory implements PaymentFactory {

    /**
     * Static, so a test's setting applies to every factory and lasts until set again.
     */
    private static boolean s_googlePayAvailable = false;

    public ChaynsPaymentFactory(IChaynsWebView webView) {
    }

    /** For tests only. */
    static void setGooglePayAvailable(boolean available) {
        s_googlePayAvailable = available;
    }

    @Override
    public void isGooglePayAvailable(Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback) {
        // Answered at once on the calling thread, without asking any billing service.
        callback.callback(new GooglePayAvailableCall.GooglePayAvailableResponse(s_googlePayAvailable));
    }
}
