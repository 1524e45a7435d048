// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.common.profile;

public interface RemoteBluetoothDevice {
    String getUniqueId();

    String getAddress();
}
