package com.Renrivo.android.slitte.manager;

import android.app.Activity;

import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.android.utilities.ble.BleManager;

/**
 * Runs the background scan for the site's beacons (reported to SlitteApp's NewBeaconManager) while the indoor setting
 * PREF_ENABLE_BLUETOOTH is on; at the app's start it runs when beacons are known.
 */
public class BeaconHandler {

    private static BeaconHandler m_instance;

    private BeaconHandler() {
        // The first getInstance starts scanning only if the setting is on (default true) and the
        // database has beacons.
        if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ENABLE_BLUETOOTH", true) && DBBeaconManager.getInstance().hasBeacons()) {
            BleManager.startNearbyBackgroundScanning(SlitteApp.getAppContext(), SlitteApp.getBeaconManager());
        }
    }

    public static BeaconHandler getInstance() {
        if (m_instance == null) {
            m_instance = new BeaconHandler();
        }
        return m_instance;
    }

    public void start(Activity activity) {
        // With the setting off, start stops any running scan instead of starting one.
        if (!Preferences.getPreference(activity, "PREF_ENABLE_BLUETOOTH", true)) {
            stop();
            return;
        }
        // Unlike the constructor, start does not check for known beacons; the application context
        // keeps the activity out of the scan.
        BleManager.startNearbyBackgroundScanning(activity.getApplicationContext(), SlitteApp.getBeaconManager());
    }

    public void stop() {
        BleManager.stopNearbyBackgroundScanning(SlitteApp.getAppContext());
    }
}
