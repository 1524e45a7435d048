/*
 * Carries one flag, fixed at construction, that tells receivers whether the update is a video
 * change.
 */
package com.Renrivo.android.slitte.events;

public class OnBackgroundImageUpdate {
    private final boolean m_videoChange;

    public OnBackgroundImageUpdate(boolean videoChange) {
        m_videoChange = videoChange;
    }

    public boolean isVideoChange() {
        return m_videoChange;
    }
}
