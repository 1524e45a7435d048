// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.connection;

public enum ErrorCause {
    CONNECTION_FAILED,
    NOT_CONNECTED
}
