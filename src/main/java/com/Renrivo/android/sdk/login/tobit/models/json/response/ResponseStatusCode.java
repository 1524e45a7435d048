package com.Renrivo.android.sdk.login.tobit.models.json.response;

/**
 * Outcome of a call to the login server.
 */
public enum ResponseStatusCode {
    /**
     * A failed call is answered with null, not with a constant of this enum.
     */
    SUCCESS,
    ERROR_UNAUTHORIZED
}
