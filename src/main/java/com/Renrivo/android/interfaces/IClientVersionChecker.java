package com.Renrivo.android.interfaces;

import com.Renrivo.android.helpers.ClientVersionChecker;

/**
 * Receives the result of the version check.
 */
public interface IClientVersionChecker {
    /**
     * Gets the outcome of the check and a message that goes with it.
     */
    void callbackClientVersionCheckResult(ClientVersionChecker.eVersionCheckStati result, String message);
}
