// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.common.model;

/** A pending configuration of a beacon: the request to write to it and, once written, the beacon's answer. */
public class Config {
    private final String m_uniqueId;
    private final String m_secureRequest;
    private String m_secureResponse;
    private long m_secureResponseTime;

    public Config(String uniqueId, String secureRequest) {
        m_uniqueId = uniqueId;
        m_secureRequest = secureRequest;
    }

    public String getUniqueId() {
        return m_uniqueId;
    }

    public String getSecureRequest() {
        return m_secureRequest;
    }

    public String getSecureResponse() {
        return m_secureResponse;
    }

    public void applySecureResponse(String response, long unixTimestamp) {
        m_secureResponse = response;
        m_secureResponseTime = unixTimestamp;
    }
}
