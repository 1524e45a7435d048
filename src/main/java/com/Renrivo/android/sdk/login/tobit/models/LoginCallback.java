package com.Renrivo.android.sdk.login.tobit.models;

/**
 * Told whether a sign-in with user and password succeeded.
 */
public interface LoginCallback<T> {
    /**
     * Only the outcome is passed, with no reason for a failure.
     */
    void callback(boolean loginSuccessful);
}
