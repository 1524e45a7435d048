/*
 * Bundles three final values into one message: the button data holder, the Tab it belongs to and a
 * show flag. All three are set only by the constructor and exposed by plain getters, so a receiver
 * sees exactly the references the sender passed.
 */
package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;

/**
 * Shows (with the button's data) or hides the caption button a tapp asked for.
 */
public class OnSaveWebButtonMethodEvent {
    private final ActionBarWebButtonManager.WebButtonDataHolder m_holder;
    private final Tab m_tab;
    private final boolean m_show;

    public OnSaveWebButtonMethodEvent(ActionBarWebButtonManager.WebButtonDataHolder holder, Tab tab, boolean show) {
        m_holder = holder;
        m_tab = tab;
        m_show = show;
    }

    public ActionBarWebButtonManager.WebButtonDataHolder getHolder() {
        return m_holder;
    }

    public Tab getTab() {
        return m_tab;
    }

    public boolean isShow() {
        return m_show;
    }
}
