// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.util.List;

public interface IBeaconListener {
    /** A beacon seen for the first time. */
    void onIBeaconDiscovered(IBeaconDevice iBeacon, IBeaconRegion region);

    /** Beacons seen again. */
    void onIBeaconsUpdated(List<IBeaconDevice> iBeacons, IBeaconRegion region);
}
