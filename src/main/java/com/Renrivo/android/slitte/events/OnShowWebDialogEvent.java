/*
 * Carries one flag, fixed at construction, saying whether the web dialog is shown.
 */
package com.Renrivo.android.slitte.events;

public class OnShowWebDialogEvent {
    private final boolean m_shown;

    public OnShowWebDialogEvent(boolean shown) {
        m_shown = shown;
    }

    public boolean isShown() {
        return m_shown;
    }
}
