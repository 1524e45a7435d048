package com.Renrivo.android.sdk.login.tobit.models;

/**
 * State of the login session. Stored by its ordinal (SESSION_STATUS): NOT_LOGGED_IN must stay first.
 */
public enum SessionStatus {
    /**
     * Ordinal 0 is what a missing stored value maps to. Add new states at the end only.
     */
    NOT_LOGGED_IN,
    LOGGED_IN,
    DEVICE_LOGGED_IN,
    FORCE_LOGOUT
}
