// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.manager;

import android.content.Context;

public final class ProximityManagerFactory {
    private ProximityManagerFactory() {
    }

    public static ProximityManager create(Context context) {
        return new ProximityManager(context);
    }
}
