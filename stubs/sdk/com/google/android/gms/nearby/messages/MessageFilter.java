// Stand-in for Google Nearby Messages (play-services-nearby), which no registry serves (stubs/, README): only the members the app calls.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Which iBeacons a subscription wants: a proximity UUID and, where given, major and minor. */
public class MessageFilter {
    private final List<Object[]> m_iBeaconIds;

    private MessageFilter(List<Object[]> iBeaconIds) {
        m_iBeaconIds = iBeaconIds;
    }

    boolean matches(IBeaconId id) {
        for (Object[] f : m_iBeaconIds) {
            if (f[0].equals(id.getProximityUuid()) && (f[1] == null || (Short) f[1] == id.getMajor())
                    && (f[2] == null || (Short) f[2] == id.getMinor())) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final List<Object[]> m_iBeaconIds = new ArrayList<>();

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            m_iBeaconIds.add(new Object[]{proximityUuid, major, minor});
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(m_iBeaconIds);
        }
    }
}
