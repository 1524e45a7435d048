/*
 * Receives the outcome of a token request: onSuccess with the MSAL result, onError with the MSAL
 * exception, or onCancel.
 */
package com.Renrivo.android.slitte.manager.Azure;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

/**
 * The answer of {@link AuthenticationManager}'s token requests.
 */
public interface MSALAuthenticationCallback {

    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
