// Stand-in for a BLE door lock and its SDK, which the repo does not name (stubs/, README): a device, a plain
// stand-in that lets the app's lock action run.
package bledevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A lock reached by its name. An action reports SEARCHING, FOUND, CONNECTING, CONNECTED and COMMAND_EXECUTED, each
 * with the lock, on the main thread, or an error: Bluetooth off, a booking that is not valid now, a wrong key. A lock
 * keeps the first unlock and admin keys it is given; unlocking opens it for its open time, then it locks again.
 */
public final class BleLock {

    public static final int SEARCHING = 1;
    public static final int FOUND = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;
    public static final int COMMAND_EXECUTED = 5;

    private static final Map<String, BleLock> LOCKS = new HashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private String m_name;
    private String m_unlockKey;
    private String m_adminKey;
    private int m_openTime = 5;
    private boolean m_locked = true;

    private BleLock(String name) {
        m_name = name;
    }

    public interface Listener {
        void onState(int state, BleLock lock);

        void onError(String message);
    }

    /** What to do with the lock; null fields are left alone. */
    public static class Command {
        public Boolean unlock;
        public String unlockKey;
        public String adminKey;
        public String newName;
        public String newAdminKey;
        public String newUnlockKey;
        public Integer newOpenTime;
    }

    public static void execute(Context context, String lockName, long beginMs, long endMs, Command command, Listener listener) {
        HANDLER.post(() -> {
            listener.onState(SEARCHING, null);
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                listener.onError("Bluetooth is off");
                return;
            }
            long now = System.currentTimeMillis();
            if (lockName == null || now < beginMs || now > endMs) {
                listener.onError("Booking is not valid now");
                return;
            }
            BleLock lock = LOCKS.get(lockName);
            if (lock == null) {
                lock = new BleLock(lockName);
                LOCKS.put(lockName, lock);
            }
            listener.onState(FOUND, lock);
            listener.onState(CONNECTING, lock);
            listener.onState(CONNECTED, lock);
            String error = lock.run(command);
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onState(COMMAND_EXECUTED, lock);
            }
        });
    }

    private String run(Command command) {
        if (command == null) {
            return null;
        }
        if (command.newName != null || command.newAdminKey != null || command.newUnlockKey != null || command.newOpenTime != null) {
            if (m_adminKey == null) {
                m_adminKey = command.adminKey;
            }
            if (m_adminKey == null || !m_adminKey.equals(command.adminKey)) {
                return "Wrong admin key";
            }
            if (command.newName != null) {
                LOCKS.remove(m_name);
                m_name = command.newName;
                LOCKS.put(m_name, this);
            }
            m_adminKey = command.newAdminKey != null ? command.newAdminKey : m_adminKey;
            m_unlockKey = command.newUnlockKey != null ? command.newUnlockKey : m_unlockKey;
            m_openTime = command.newOpenTime != null ? command.newOpenTime : m_openTime;
        }
        if (Boolean.TRUE.equals(command.unlock)) {
            if (m_unlockKey == null) {
                m_unlockKey = command.unlockKey;
            }
            if (m_unlockKey == null || !m_unlockKey.equals(command.unlockKey)) {
                return "Wrong unlock key";
            }
            m_locked = false;
            HANDLER.postDelayed(() -> m_locked = true, m_openTime * 1000L);
        } else if (Boolean.FALSE.equals(command.unlock)) {
            m_locked = true;
        }
        return null;
    }

    public String getName() {
        return m_name;
    }

    public boolean isLocked() {
        return m_locked;
    }

    public boolean isDoorClosed() {
        return m_locked;
    }

    public int getBatteryPercentage() {
        return 100;
    }

    /** Seconds the lock stays open after unlocking. */
    public int getOpenTime() {
        return m_openTime;
    }
}
