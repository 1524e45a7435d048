// Stand-in for the Flic button SDK (io.flic.poiclib), which no registry serves (stubs/, README): a device SDK, a
// plain stand-in with only the members the app calls.
package io.flic.poiclib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Pairs a new button. The stand-in takes it from the phone's bonded Bluetooth devices: the first one named "Flic…"
 * that is not known yet; none gives NO_BUTTONS_FOUND_DURING_SCAN, Bluetooth off gives BLUETOOTH_OFF. The answers
 * come on the main thread, as a scan's would.
 */
public final class FlicScanWizard {

    public static final int RESULT_BLUETOOTH_OFF = 1;
    public static final int RESULT_NO_BUTTONS_FOUND_DURING_SCAN = 2;

    private final FlicManager m_manager;
    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    FlicScanWizard(FlicManager manager, Context context) {
        m_manager = manager;
        m_context = context;
    }

    public void start(final Callback callback) {
        cancel();
        BluetoothAdapter adapter = ((BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            m_handler.post(() -> callback.onFailed(this, RESULT_BLUETOOTH_OFF));
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.startsWith("Flic") && m_manager.getKnownButton(device.getAddress()) == null) {
                final FlicButton button = new FlicButton(device.getAddress(), name);
                m_handler.post(() -> {
                    callback.onDiscovered(this, button.getBdAddr(), -50, false, button.getRevision());
                    callback.onBLEConnected(this, button.getButtonUuid());
                    m_manager.addButton(button);
                    button.connect();
                    callback.onCompleted(this, button);
                });
                return;
            }
        }
        m_handler.post(() -> callback.onFailed(this, RESULT_NO_BUTTONS_FOUND_DURING_SCAN));
    }

    /** Stops a scan; its answers that have not come yet are dropped. */
    public void cancel() {
        m_handler.removeCallbacksAndMessages(null);
    }

    public interface Callback {
        void onBLEConnected(FlicScanWizard scanWizard, String uuid);

        void onDiscovered(FlicScanWizard scanWizard, String bdAddr, int rssi, boolean isPrivate, int revision);

        void onCompleted(FlicScanWizard scanWizard, FlicButton button);

        void onFailed(FlicScanWizard scanWizard, int result);
    }
}
