// Stand-in for a BLE device that is set up onto a Wi-Fi network, and its protocol, which the repo does not name
// (stubs/, README): a device, a plain stand-in that lets the app's Wi-Fi setup call run.
package bledevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands a network to the device with the setup key and reports the device's Wi-Fi states on the main thread:
 * SCANNING, then DISCONNECTED when Bluetooth is off, the setup key or network is empty or a secured network has no key, else
 * CONNECTING, AUTHENTICATING, OBTAINING_IPADDR and CONNECTED.
 */
public final class BleWifiSetup {

    public static final int SCANNING = 1;
    public static final int CONNECTING = 2;
    public static final int AUTHENTICATING = 3;
    public static final int OBTAINING_IPADDR = 4;
    public static final int CONNECTED = 5;
    public static final int DISCONNECTED = 8;

    public interface Listener {
        void onState(int state);
    }

    private BleWifiSetup() {
    }

    public static void connect(Context context, String setupKey, String ssid, int security, String key, Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onState(SCANNING);
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter == null || !adapter.isEnabled() || setupKey == null || setupKey.isEmpty() || ssid == null || ssid.isEmpty()
                    || security != 0 && (key == null || key.isEmpty())) {
                listener.onState(DISCONNECTED);
                return;
            }
            listener.onState(CONNECTING);
            listener.onState(AUTHENTICATING);
            listener.onState(OBTAINING_IPADDR);
            listener.onState(CONNECTED);
        });
    }
}
