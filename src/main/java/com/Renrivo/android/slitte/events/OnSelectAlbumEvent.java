/*
 * Carries one album string, set once and read through getAlbum.
 */
package com.Renrivo.android.slitte.events;

public class OnSelectAlbumEvent {
    private final String m_album;

    public OnSelectAlbumEvent(String album) {
        m_album = album;
    }

    public String getAlbum() {
        return m_album;
    }
}
