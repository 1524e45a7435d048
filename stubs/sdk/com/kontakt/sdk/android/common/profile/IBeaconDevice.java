// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.common.profile;

import java.util.UUID;

/** An iBeacon as the scanner saw it last. */
public class IBeaconDevice implements RemoteBluetoothDevice {
    private final String m_address;
    private final String m_uniqueId;
    private final UUID m_proximityUUID;
    private final int m_major;
    private final int m_minor;
    private final int m_txPower;
    private final int m_rssi;
    private final int m_batteryPower;

    public IBeaconDevice(String address, String uniqueId, UUID proximityUUID, int major, int minor, int txPower, int rssi, int batteryPower) {
        m_address = address;
        m_uniqueId = uniqueId;
        m_proximityUUID = proximityUUID;
        m_major = major;
        m_minor = minor;
        m_txPower = txPower;
        m_rssi = rssi;
        m_batteryPower = batteryPower;
    }

    @Override
    public String getAddress() {
        return m_address;
    }

    @Override
    public String getUniqueId() {
        return m_uniqueId;
    }

    public UUID getProximityUUID() {
        return m_proximityUUID;
    }

    public int getMajor() {
        return m_major;
    }

    public int getMinor() {
        return m_minor;
    }

    public int getTxPower() {
        return m_txPower;
    }

    public int getRssi() {
        return m_rssi;
    }

    /** Battery level in percent, -1 if the beacon doesn't send it. */
    public int getBatteryPower() {
        return m_batteryPower;
    }

    @Override
    public String toString() {
        return "IBeaconDevice(" + m_address + ", " + m_uniqueId + ", " + m_proximityUUID + ", " + m_major + ":" + m_minor + ", rssi " + m_rssi + ")";
    }
}
