// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.configuration;

public class ActivityCheckConfiguration {
    public static final ActivityCheckConfiguration DEFAULT = new ActivityCheckConfiguration();
}
