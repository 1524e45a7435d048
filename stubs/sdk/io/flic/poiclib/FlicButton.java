// Stand-in for the Flic button SDK (io.flic.poiclib), which no registry serves (stubs/, README): a device SDK, a
// plain stand-in with only the members the app calls.
package io.flic.poiclib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A paired button. The stand-in has no radio link to it: connect() marks it connected and ready; clicks, battery and
 * LED belong to the physical button and are not simulated.
 */
public class FlicButton {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    private final String m_bdAddr;
    private final String m_name;
    private final List<FlicButtonListener> m_listeners = new ArrayList<>();
    private int m_connectionState = STATE_DISCONNECTED;

    FlicButton(String bdAddr, String name) {
        m_bdAddr = bdAddr;
        m_name = name;
    }

    /** The button's id, derived from its address. */
    public String getButtonUuid() {
        return UUID.nameUUIDFromBytes(m_bdAddr.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public String getBdAddr() {
        return m_bdAddr;
    }

    public String getName() {
        return m_name;
    }

    public String getSerialNumber() {
        return m_name;
    }

    public int getBatteryLevel() {
        return -1;
    }

    public int getPressCount() {
        return 0;
    }

    public int getRevision() {
        return 2;
    }

    public boolean isVerified() {
        return true;
    }

    public int getConnectionState() {
        return m_connectionState;
    }

    public void connect() {
        m_connectionState = STATE_CONNECTED;
        for (FlicButtonListener listener : new ArrayList<>(m_listeners)) {
            listener.onReady(this);
        }
    }

    public void addEventListener(FlicButtonListener listener) {
        m_listeners.add(listener);
    }

    /** Sets the button's LED; the stand-in has none. */
    public void setLED(int a, int b, int c, int d) {
    }
}
