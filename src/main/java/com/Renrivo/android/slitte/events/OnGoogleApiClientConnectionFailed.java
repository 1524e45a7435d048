/*
 * Carries the integer error code of a failed connection, fixed at construction and returned
 * unchanged by getErrorCode.
 */
package com.Renrivo.android.slitte.events;

public class OnGoogleApiClientConnectionFailed {
    private final int m_errorCode;

    public OnGoogleApiClientConnectionFailed(int errorCode) {
        m_errorCode = errorCode;
    }

    public int getErrorCode() {
        return m_errorCode;
    }
}
