/*
 * Event carrying the text of a Bluetooth error, as given to the constructor.
 */
package com.Renrivo.android.bluetooth.events;

public class OnBluetoothErrorEvent {
    private final String m_error;

    public OnBluetoothErrorEvent(String error) {
        m_error = error;
    }

    public String getError() {
        return m_error;
    }
}
