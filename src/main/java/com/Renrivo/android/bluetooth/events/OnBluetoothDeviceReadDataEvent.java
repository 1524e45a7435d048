/*
 * Event carrying the data read from a Bluetooth device as one string.
 */
package com.Renrivo.android.bluetooth.events;

public class OnBluetoothDeviceReadDataEvent {
    private final String m_data;

    public OnBluetoothDeviceReadDataEvent(String data) {
        m_data = data;
    }

    public String getData() {
        return m_data;
    }
}
