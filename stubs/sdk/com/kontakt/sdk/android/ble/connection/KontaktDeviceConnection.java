// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.kontakt.sdk.android.common.profile.RemoteBluetoothDevice;

/**
 * A connection to a beacon. The beacon is a plain stand-in: it opens when Bluetooth is on and answers a written
 * secure configuration with an acknowledgement of that request and the time.
 */
public class KontaktDeviceConnection {
    private final Context m_context;
    private final RemoteBluetoothDevice m_device;
    private final ConnectionListener m_listener;
    private boolean m_connected;

    KontaktDeviceConnection(Context context, RemoteBluetoothDevice device, ConnectionListener listener) {
        m_context = context;
        m_device = device;
        m_listener = listener;
    }

    public void connect() {
        BluetoothAdapter adapter = ((BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(m_device.getAddress())) {
            m_listener.onError(ErrorCause.CONNECTION_FAILED);
            return;
        }
        // Calls back at once on the caller's thread without talking to the beacon, unlike
        // Kontakt's connection, which answers after a BLE exchange.
        m_connected = true;
        m_listener.onConnected();
    }

    /** Writes the secure configuration request of the cloud to the beacon. */
    public void applySecureConfig(String secureRequest, WriteListener writeListener) {
        if (!m_connected) {
            writeListener.onWriteFailure(ErrorCause.NOT_CONNECTED);
            return;
        }
        writeListener.onWriteSuccess(new WriteListener.WriteResponse("ack:" + m_device.getUniqueId() + ":" + secureRequest,
                System.currentTimeMillis() / 1000));
    }

    public interface ConnectionListener {
        void onConnected();

        void onError(ErrorCause cause);
    }
}
