// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.manager.listeners;

import com.kontakt.sdk.android.ble.exception.ScanError;

public interface ScanStatusListener {
    void onScanStart();

    void onScanStop();

    void onScanError(ScanError error);

    void onMonitoringCycleStart();

    void onMonitoringCycleStop();
}
