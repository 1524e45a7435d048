// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.cloud;

public final class KontaktCloudFactory {
    private KontaktCloudFactory() {
    }

    public static KontaktCloud create() {
        return new KontaktCloud();
    }
}
