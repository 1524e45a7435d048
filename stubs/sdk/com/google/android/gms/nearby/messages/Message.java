// Stand-in for Google Nearby Messages (play-services-nearby), which no registry serves (stubs/, README): only the members the app calls.
package com.google.android.gms.nearby.messages;

/** A message found nearby; an iBeacon sighting has the reserved namespace and type and the beacon's id as content. */
public class Message {
    static final String NAMESPACE_RESERVED = "__reserved_namespace";
    static final String TYPE_I_BEACON_ID = "__i_beacon_id";

    private final String m_namespace;
    private final String m_type;
    private final byte[] m_content;

    Message(String namespace, String type, byte[] content) {
        m_namespace = namespace;
        m_type = type;
        m_content = content;
    }

    public String getNamespace() {
        return m_namespace;
    }

    public String getType() {
        return m_type;
    }

    /**
     * Package-private here, while the getContent() of Nearby's Message is public.
     */
    byte[] getContent() {
        return m_content;
    }
}
