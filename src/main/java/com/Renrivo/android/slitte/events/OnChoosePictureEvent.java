/*
 * Carries a single URL string, set once and read back through getURL.
 */
package com.Renrivo.android.slitte.events;

public class OnChoosePictureEvent {
    private final String m_url;

    public OnChoosePictureEvent(String url) {
        m_url = url;
    }

    public String getURL() {
        return m_url;
    }
}
