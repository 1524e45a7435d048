package com.Renrivo.android.sdk.login.tobit.interfaces;

import com.Renrivo.android.sdk.login.tobit.models.SessionStatus;

/**
 * Told by the session when its state or its tokens change.
 */
public interface LoginInterface {
    /**
     * Both the new and the old state are given, so a listener can tell e.g. a logout from a lost
     * device login.
     */
    void onLogin(SessionStatus newSessionStatus, SessionStatus oldSessionStatus, String message);

    void onDeviceTokenLogin(SessionStatus newSessionStatus, SessionStatus oldSessionStatus, String message);

    void onIdToken(String message);
}
