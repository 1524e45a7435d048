// Stand-in for Google Nearby Messages (play-services-nearby), which no registry serves (stubs/, README): only the members the app calls.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Background subscriptions to iBeacons, run with the phone's BLE scanner: a beacon that matches the filter is
 * reported found when first seen and lost when not seen for {@link #LOST_AFTER_MS}, each time by sending the
 * subscription's PendingIntent with the beacon's id; {@link #handleIntent} turns such an intent into the listener's call.
 */
public class MessagesClient {
    static final long LOST_AFTER_MS = 10000;
    private static final String EXTRA_FOUND = "com.google.android.gms.nearby.messages.FOUND";
    private static final String EXTRA_LOST = "com.google.android.gms.nearby.messages.LOST";
    private static final Map<PendingIntent, Subscription> s_subscriptions = new HashMap<>();

    private final Context m_context;

    /**
     * The constructor is public here. The library hands out its client through
     * Nearby.getMessagesClient instead.
     */
    public MessagesClient(Context context) {
        m_context = context;
    }

    /**
     * Returns nothing, and when Bluetooth is off it returns quietly with no subscription and no
     * error. The library's subscribe returns a Task that reports how the call went.
     */
    public synchronized void subscribe(PendingIntent pendingIntent, SubscribeOptions options) {
        unsubscribe(pendingIntent);
        BluetoothAdapter adapter = ((BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;   // Bluetooth is off: nothing can be found
        }
        Subscription subscription = new Subscription(m_context, pendingIntent, options.m_filter, scanner);
        s_subscriptions.put(pendingIntent, subscription);
        scanner.startScan(subscription);
        subscription.m_handler.postDelayed(subscription, LOST_AFTER_MS / 2);
    }

    /**
     * Returns nothing, like subscribe here. The library's unsubscribe returns a Task.
     */
    public synchronized void unsubscribe(PendingIntent pendingIntent) {
        Subscription subscription = s_subscriptions.remove(pendingIntent);
        if (subscription != null) {
            subscription.m_scanner.stopScan(subscription);
            subscription.m_handler.removeCallbacks(subscription);
        }
    }

    public void handleIntent(Intent intent, MessageListener listener) {
        byte[] found = intent.getByteArrayExtra(EXTRA_FOUND);
        if (found != null) {
            listener.onFound(new Message(Message.NAMESPACE_RESERVED, Message.TYPE_I_BEACON_ID, found));
        }
        byte[] lost = intent.getByteArrayExtra(EXTRA_LOST);
        if (lost != null) {
            listener.onLost(new Message(Message.NAMESPACE_RESERVED, Message.TYPE_I_BEACON_ID, lost));
        }
    }

    private static class Subscription extends ScanCallback implements Runnable {
        private final Context m_context;
        private final PendingIntent m_pendingIntent;
        private final MessageFilter m_filter;
        private final BluetoothLeScanner m_scanner;
        private final Handler m_handler = new Handler(Looper.getMainLooper());
        private final Map<ByteBuffer, Long> m_lastSeen = new HashMap<>();

        Subscription(Context context, PendingIntent pendingIntent, MessageFilter filter, BluetoothLeScanner scanner) {
            m_context = context;
            m_pendingIntent = pendingIntent;
            m_filter = filter;
            m_scanner = scanner;
        }

        @Override
        public synchronized void onScanResult(int callbackType, ScanResult result) {
            byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(76);
            if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            byte[] id = Arrays.copyOfRange(data, 2, 22);
            if (m_filter.matches(IBeaconId.fromBytes(id)) && m_lastSeen.put(ByteBuffer.wrap(id), SystemClock.elapsedRealtime()) == null) {
                send(EXTRA_FOUND, id);
            }
        }

        /** Reports the beacons not seen for a while as lost. */
        @Override
        public synchronized void run() {
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Map.Entry<ByteBuffer, Long>> it = m_lastSeen.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<ByteBuffer, Long> entry = it.next();
                if (now - entry.getValue() >= LOST_AFTER_MS) {
                    it.remove();
                    send(EXTRA_LOST, entry.getKey().array());
                }
            }
            m_handler.postDelayed(this, LOST_AFTER_MS / 2);
        }

        private void send(String extra, byte[] id) {
            try {
                m_pendingIntent.send(m_context, 0, new Intent().putExtra(extra, id));
            } catch (PendingIntent.CanceledException e) {
                m_handler.post(() -> new MessagesClient(m_context).unsubscribe(m_pendingIntent));
            }
        }
    }
}
