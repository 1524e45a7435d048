/*
 * Carries whether the audio stream is playing, fixed when the event is created.
 */
package com.Renrivo.android.slitte.events;

public class OnAudioStreamStatusChangedEvent {
    private final boolean m_bIsPlaying;

    public OnAudioStreamStatusChangedEvent(boolean bIsPlaying) {
        this.m_bIsPlaying = bIsPlaying;
    }

    public boolean isIsPlaying() {
        return m_bIsPlaying;
    }
}
