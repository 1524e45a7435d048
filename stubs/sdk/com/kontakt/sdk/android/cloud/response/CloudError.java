// Stand-in for the Kontakt.io Android SDK, which no registry serves (stubs/, README): only the members the app calls.
package com.kontakt.sdk.android.cloud.response;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class CloudError {
    private final String m_id = UUID.randomUUID().toString();
    private final int m_status;
    private final String m_message;

    public CloudError(int status, String message) {
        m_status = status;
        m_message = message;
    }

    public String getId() {
        return m_id;
    }

    public int getStatus() {
        return m_status;
    }

    public String getMessage() {
        return m_message;
    }

    /** The field errors; the stand-in reports none. */
    public List<Detail> getDetails() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "CloudError(" + m_status + ", " + m_message + ")";
    }

    public interface Detail {
        String getField();

        String getMessage();

        String getError();
    }
}
