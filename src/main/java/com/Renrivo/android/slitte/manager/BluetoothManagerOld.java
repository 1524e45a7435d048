/*
 * Runs a classic Bluetooth discovery for the legacy calls, through one shared instance. startScan
 * registers an application-wide receiver for ACTION_FOUND and starts discovery. Each device found
 * is posted on the EventBus as OnBluetoothDeviceFoundEvent with its name, address and RSSI. A scan
 * that cannot start, either because Bluetooth is off or because discovery is refused, is posted as
 * OnBluetoothErrorEvent. stopScan unregisters the receiver and cancels discovery.
 */
package com.Renrivo.android.slitte.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * The classic Bluetooth scan of the legacy Bluetooth calls: each device found is posted as OnBluetoothDeviceFoundEvent,
 * a scan that cannot run as OnBluetoothErrorEvent.
 */
public class BluetoothManagerOld {

    private static BluetoothManagerOld m_instance;

    /**
     * Turns each ACTION_FOUND broadcast into a device event; when the broadcast carries no RSSI,
     * Short.MIN_VALUE is reported.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new OnBluetoothDeviceFoundEvent.Device(device.getName(), device.getAddress(),
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE))));
            }
        }
    };
    /**
     * True exactly while m_receiver is registered, so registering and unregistering each happen
     * once per scan.
     */
    private boolean m_scanning;

    public static BluetoothManagerOld getInstance() {
        if (m_instance == null) {
            m_instance = new BluetoothManagerOld();
        }
        return m_instance;
    }

    public boolean isBluetoothEnabled() {
        return BluetoothManager.getInstance().isBluetoothEnabled();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void startScan() {
        // Reports the error without registering anything, so no stopScan is needed afterwards.
        if (!isBluetoothEnabled()) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent("Bluetooth is not enabled"));
            return;
        }
        // A second startScan during a scan restarts discovery but keeps the single registered
        // receiver.
        if (!m_scanning) {
            m_scanning = true;
            SlitteApp.getAppContext().registerReceiver(m_receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        }
        // The adapter is not null here, because isBluetoothEnabled returned true. If discovery is
        // refused, the receiver is unregistered before the error is posted.
        if (!BluetoothAdapter.getDefaultAdapter().startDiscovery()) {
            stopScan();
            EventBus.getInstance().post(new OnBluetoothErrorEvent("Bluetooth scan failed"));
        }
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void stopScan() {
        // A call with no scan running does nothing; unregistering a receiver that is not
        // registered would throw an IllegalArgumentException.
        if (m_scanning) {
            m_scanning = false;
            SlitteApp.getAppContext().unregisterReceiver(m_receiver);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        }
    }
}
