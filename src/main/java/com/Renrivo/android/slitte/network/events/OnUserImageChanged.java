/*
 * Immutable event holding a single boolean fixed at construction.
 */
package com.Renrivo.android.slitte.network.events;

public class OnUserImageChanged {
    private final boolean m_userImageChange;

    public OnUserImageChanged(boolean userImageChange) {
        m_userImageChange = userImageChange;
    }

    public boolean isUserImageChange() {
        return m_userImageChange;
    }
}
