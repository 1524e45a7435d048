package com.Renrivo.android.chayns.calls;

import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/**
 * The JavaScript bridge of the payment calls, which General does not number: registers itself on the web view as
 * {@link #NAME}; a page calls {@code window.ChaynsPaymentCalls.chaynsCall(<action>, '<JSON>')}, action
 * {@link #GOOGLE_PAY_AVAILABLE}.
 */
public class PaymentCallsInterface extends BaseCallsInterface {

    public static final String NAME = "ChaynsPaymentCalls";
    /**
     * These action numbers are separate from General's. Here 0 means Google Pay availability, and
     * only under ChaynsPaymentCalls.
     */
    public static final int GOOGLE_PAY_AVAILABLE = 0;

    public PaymentCallsInterface(ChaynsCalls callInterface, ICallsWebview webView) {
        super(callInterface, webView);
        webView.addJavascriptInterface(this, NAME);
    }

    /**
     * @return false if the call is refused (unknown action, JSON not fitting the call)
     */
    @JavascriptInterface
    public boolean chaynsCall(int action, String json) {
        // Any other action leaves type null, which runCall receives just as GeneralCallsInterface
        // passes it for an unknown number.
        Class<? extends BaseChaynsCall> type = null;
        if (action == GOOGLE_PAY_AVAILABLE) {
            type = GooglePayAvailableCall.class;
        }
        return runCall(type, json);
    }
}
