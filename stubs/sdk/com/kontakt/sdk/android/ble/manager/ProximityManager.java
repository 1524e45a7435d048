// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.ParcelUuid;

import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.exception.ScanError;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Scans for iBeacons with the phone's BLE scanner: Apple manufacturer data (company 76) 02 15 + proximity UUID,
 * major, minor, measured power. The beacon's unique id is its advertised name, its battery level the first byte of
 * the Battery Service's (0x180F) service data.
 */
public class ProximityManager {
    private static final ParcelUuid BATTERY_SERVICE = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private final Context m_context;
    private final IBeaconRegion m_region = new IBeaconRegion();
    private final Set<String> m_seen = new HashSet<>();
    private IBeaconListener m_iBeaconListener;
    private ScanStatusListener m_scanStatusListener;
    private BluetoothLeScanner m_scanner;

    private final ScanCallback m_scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (m_scanStatusListener != null) {
                m_scanStatusListener.onScanError(new ScanError("BLE scan failed (" + errorCode + ")"));
            }
        }
    };

    ProximityManager(Context context) {
        m_context = context;
    }

    public Configuration configuration() {
        return new Configuration();
    }

    public void setIBeaconListener(IBeaconListener listener) {
        m_iBeaconListener = listener;
    }

    public void setScanStatusListener(ScanStatusListener listener) {
        m_scanStatusListener = listener;
    }

    /**
     * Calls back at once on the caller's thread. The SDK's connect binds to its scanning service
     * and reports ready only after that binding completes.
     */
    public void connect(OnServiceReadyListener listener) {
        listener.onServiceReady();
    }

    public void disconnect() {
        stopScanning();
    }

    public void startScanning() {
        if (m_scanner != null) {
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        m_scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (m_scanner == null) {
            if (m_scanStatusListener != null) {
                m_scanStatusListener.onScanError(new ScanError("Bluetooth is off"));
            }
            return;
        }
        m_scanner.startScan(m_scanCallback);
        if (m_scanStatusListener != null) {
            m_scanStatusListener.onScanStart();
        }
    }

    public void stopScanning() {
        if (m_scanner == null) {
            return;
        }
        m_scanner.stopScan(m_scanCallback);
        m_scanner = null;
        if (m_scanStatusListener != null) {
            m_scanStatusListener.onScanStop();
        }
    }

    public void restartScanning() {
        stopScanning();
        startScanning();
    }

    private void onResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(76);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15 || m_iBeaconListener == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID proximityUUID = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        int txPower = buffer.get();
        byte[] battery = record.getServiceData(BATTERY_SERVICE);
        String address = result.getDevice().getAddress();
        IBeaconDevice device = new IBeaconDevice(address, record.getDeviceName(), proximityUUID, major, minor, txPower,
                result.getRssi(), battery != null && battery.length > 0 ? battery[0] & 0xFF : -1);
        // An address is reported as discovered only once in this manager's life, even across
        // stopScanning and startScanning, because m_seen is never cleared. The SDK's activity
        // check drops beacons that have not been seen for a while, so such a beacon is discovered
        // again when it returns.
        if (m_seen.add(address)) {
            m_iBeaconListener.onIBeaconDiscovered(device, m_region);
        } else {
            m_iBeaconListener.onIBeaconsUpdated(Collections.singletonList(device), m_region);
        }
    }

    /** Scan settings; the stand-in scans with the system's defaults and reports every sighting at once. */
    public class Configuration {
        public Configuration scanMode(ScanMode scanMode) {
            return this;
        }

        public Configuration deviceUpdateCallbackInterval(long intervalMs) {
            return this;
        }

        public Configuration activityCheckConfiguration(ActivityCheckConfiguration configuration) {
            return this;
        }
    }
}
