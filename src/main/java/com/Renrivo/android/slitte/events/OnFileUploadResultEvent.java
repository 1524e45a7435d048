package com.Renrivo.android.slitte.events;

/**
 * Result of a file upload: the server's response, or null when nothing was uploaded.
 */
public class OnFileUploadResultEvent {
    private final String m_response;

    /**
     * With no argument the response stays null, which means nothing was uploaded.
     */
    public OnFileUploadResultEvent() {
        this(null);
    }

    public OnFileUploadResultEvent(String response) {
        m_response = response;
    }

    public String getResponse() {
        return m_response;
    }
}
