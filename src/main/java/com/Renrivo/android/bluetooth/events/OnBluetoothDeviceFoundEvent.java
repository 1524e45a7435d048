/*
 * Carries one Bluetooth device found by a scan as an event object; the nested Device holds its
 * name, address and signal strength and turns them into a JSON object.
 */
package com.Renrivo.android.bluetooth.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bluetooth device found by a scan; the web view hands {@link Device#toJSON()} to the page.
 */
public class OnBluetoothDeviceFoundEvent {

    public static class Device {
        private final String m_name;
        private final String m_address;
        private final int m_rssi;

        public Device(String name, String address, int rssi) {
            m_name = name;
            m_address = address;
            m_rssi = rssi;
        }

        /**
         * Builds a new object on every call. A null name or address leaves that key out, because
         * JSONObject.put with a null value removes the key.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", m_name);
                json.put("address", m_address);
                json.put("rssi", m_rssi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    private final Device m_device;

    public OnBluetoothDeviceFoundEvent(Device device) {
        m_device = device;
    }

    public Device getDevice() {
        return m_device;
    }
}
