package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

/**
 * A row of the push settings' site list: a site's push subscription and whether it is checked.
 */
public class MyChaynsPushCheckBox {

    private final MyChaynsPushData m_data;
    private boolean m_enabled;

    public MyChaynsPushCheckBox(MyChaynsPushData data) {
        m_data = data;
        // Starts from the subscription's state. Toggling later changes only this row, never the
        // MyChaynsPushContents.
        m_enabled = data.getEnabled();
    }

    public MyChaynsPushContents getMyChaynsPushContents() {
        return m_data.getMyChaynsPushContents();
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
    }
}
