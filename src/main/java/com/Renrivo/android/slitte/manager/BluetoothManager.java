/*
 * Answers whether Bluetooth is on, and asks the user to switch it on, through one shared instance.
 * isBluetoothEnabled reads the default adapter. enableBluetooth opens the system prompt, and its
 * result returns to the activity under ChaynsWebView.INTENT_ACTION_BLUETOOTH_ENABLE. On its first
 * call, enableBluetooth also registers an application-wide receiver for adapter state changes.
 * From then on, every switch to the on state posts OnBluetoothEnabledCallback on the EventBus,
 * whether or not the prompt caused it.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebView;

/**
 * Bluetooth on the phone: whether it is on, and asking the user to turn it on; OnBluetoothEnabledCallback is posted
 * when it comes on.
 */
public class BluetoothManager {

    private static BluetoothManager m_instance;

    /**
     * Set once the state receiver is registered, so repeated enableBluetooth calls never stack
     * more receivers.
     */
    private boolean m_receiverRegistered;

    public static BluetoothManager getInstance() {
        if (m_instance == null) {
            m_instance = new BluetoothManager();
        }
        return m_instance;
    }

    @SuppressWarnings("deprecation")
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter counts as switched off.
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public void enableBluetooth(Activity activity) {
        // Without an adapter there is nothing to switch on, so no receiver is registered and no
        // prompt is shown.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
        if (!m_receiverRegistered) {
            m_receiverRegistered = true;
            // The receiver is registered on the application context, so it keeps working after the
            // calling activity is gone.
            activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the on state posts the event; turning-on, turning-off and off are
                    // ignored, and a missing extra reads as ERROR.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                        EventBus.getInstance().post(new OnBluetoothEnabledCallback());
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ChaynsWebView.INTENT_ACTION_BLUETOOTH_ENABLE);
    }
}
