package com.Renrivo.android.slitte.data.model;

/**
 * A row of the combo-box dialog: a title and whether it is checked.
 */
public class DialogCheckBox {

    private final String m_title;
    private boolean m_active;

    public DialogCheckBox(String title, boolean active) {
        m_title = title;
        m_active = active;
    }

    public String getTitle() {
        return m_title;
    }

    public boolean isActive() {
        return m_active;
    }

    /**
     * Only the checked state changes, so the dialog can toggle a row in place while its title
     * stays fixed.
     */
    public void setActive(boolean active) {
        m_active = active;
    }
}
