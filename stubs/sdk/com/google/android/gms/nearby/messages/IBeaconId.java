// Stand-in for Google Nearby Messages (play-services-nearby), which no registry serves (stubs/, README): only the members the app calls.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Proximity UUID, major and minor of an iBeacon (20 bytes, big-endian). */
public class IBeaconId {
    private final UUID m_proximityUuid;
    private final short m_major;
    private final short m_minor;

    private IBeaconId(UUID proximityUuid, short major, short minor) {
        m_proximityUuid = proximityUuid;
        m_major = major;
        m_minor = minor;
    }

    static IBeaconId fromBytes(byte[] id) {
        ByteBuffer buffer = ByteBuffer.wrap(id);
        return new IBeaconId(new UUID(buffer.getLong(), buffer.getLong()), buffer.getShort(), buffer.getShort());
    }

    public static IBeaconId from(Message message) {
        return fromBytes(message.getContent());
    }

    public UUID getProximityUuid() {
        return m_proximityUuid;
    }

    public short getMajor() {
        return m_major;
    }

    public short getMinor() {
        return m_minor;
    }

    @Override
    public String toString() {
        return "IBeaconId(" + m_proximityUuid + ", " + (m_major & 0xFFFF) + ", " + (m_minor & 0xFFFF) + ")";
    }
}
