// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.exception;

public class ScanError {
    private final String m_message;

    public ScanError(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
