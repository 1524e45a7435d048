// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.common;

public final class KontaktSDK {
    private KontaktSDK() {
    }

    /** The stand-in cloud needs no key: nothing to set up. */
    public static void initialize(String apiKey) {
    }
}
