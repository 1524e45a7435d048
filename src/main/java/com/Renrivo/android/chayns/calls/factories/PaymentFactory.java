/*
 * Declares a single availability query whose answer arrives as a GooglePayAvailableResponse
 * through the Callback rather than as a return value.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Payment calls (GooglePayAvailableCall).
 */
public interface PaymentFactory {

    void isGooglePayAvailable(Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback);
}
