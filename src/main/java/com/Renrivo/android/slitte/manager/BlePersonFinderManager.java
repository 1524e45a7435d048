/*
 * Keeps one instance, bound to an application context, that lets this device take part in the
 * Airdentify person search. startBle subscribes the instance to BleManager's Airdentify scan for
 * every type and, when a user is logged in, advertises that user's person id. stopBle stops the
 * advertising and then drops the subscription. Both return without doing anything when
 * BleManager.tryGet yields no manager. Of the subscription callbacks only onError does work, and
 * it just logs; discoveries, updates and losses are ignored here.
 */
package com.Renrivo.android.slitte.manager;

import android.annotation.SuppressLint;
import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.android.utilities.ble.Airdentify;
import com.renrivo.android.utilities.ble.AirdentifySubscription;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.BleMangerResult;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

/**
 * The BLE person finder: keeps BleManager's Airdentify scan running (for the person search and device list of the
 * chayns calls) and lets the logged-in user be found by advertising the user's person id.
 */
public class BlePersonFinderManager implements AirdentifySubscription {

    private static final String TAG = BlePersonFinderManager.class.getName();

    /**
     * The static field holds only an application context, never an activity, so the instance
     * cannot keep a screen alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static BlePersonFinderManager m_instance;

    private final Context m_context;

    private BlePersonFinderManager(Context context) {
        // A null context falls back to SlitteApp's application context.
        m_context = context != null ? context.getApplicationContext() : SlitteApp.getAppContext();
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static BlePersonFinderManager get(Context context) {
        if (m_instance == null) {
            m_instance = new BlePersonFinderManager(context);
        }
        return m_instance;
    }

    public void startBle() {
        // With no BleManager available, neither the subscription nor the advertising is started,
        // and nothing is reported.
        BleManager bleManager = BleManager.tryGet(m_context, null);
        if (bleManager == null) {
            return;
        }
        // The subscription is for the flag of AirdentifyBase.Type.All, so results of every
        // Airdentify type reach the callbacks below.
        bleManager.subscribeAirdentify(this, true, AirdentifyBase.Type.All.getFlag());
        // Advertising needs the logged-in person id; without one the device still scans but cannot
        // be found by others.
        String personId = LoginManager.getInstance().getPersonID();
        if (personId != null) {
            bleManager.startAirdentifyPersonAdvertising(personId, new BleMangerResult() {
                @Override
                public void onSuccess() {
                    Log.v(TAG, "advertising");
                }

                @Override
                public void onError(String message, Throwable t) {
                    // A failed advertising start is only logged; the scan subscription made above
                    // stays in place.
                    Log.w(TAG, t, "advertising failed", new LogData().add("message", message));
                }
            });
        }
    }

    public void stopBle() {
        BleManager bleManager = BleManager.tryGet(m_context, null);
        if (bleManager == null) {
            return;
        }
        // Undoes startBle in reverse order: advertising first, then the subscription.
        bleManager.stopAirdentifyAdvertising();
        bleManager.unsubscribeAirdentify(this, true);
    }

    @Override
    public void onError(String message, boolean bluetoothCycle, boolean phoneRestart) {
        // Scan errors are only logged, together with the hints on whether a Bluetooth off-on cycle
        // or a phone restart would help.
        Log.w(TAG, "scan error", new LogData().add("message", message).add("bluetoothCycle", bluetoothCycle).add("phoneRestart", phoneRestart));
    }

    /**
     * Lost, updated, discovered and list events get no handling in this class.
     */
    @Override
    public void onAirdentifyLost(String id, AirdentifyBase.Type type) {
    }

    @Override
    public void onAirdentifyUpdated(String id, int rssiPercent, AirdentifyBase.Type type, Integer batteryPercent) {
    }

    @Override
    public void onAirdentifyDiscovered(String id, int rssiPercent, AirdentifyBase.Type type) {
    }

    @Override
    public void onAirdentifyListUpdated(Airdentify[] list) {
    }
}
