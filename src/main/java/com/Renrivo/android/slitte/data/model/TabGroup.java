package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

/**
 * A section of the menu: the section's tab, whose children are the tapps and groups in it.
 */
public class TabGroup {

    public enum TYPE {
        DUMMY, ADMIN, OTHER
    }

    private final TYPE m_type;
    private final Tab m_tab;

    public TabGroup(TYPE type, Tab tab) {
        m_type = type;
        m_tab = tab;
    }

    public TYPE getType() {
        return m_type;
    }

    /** The section's tab: its children are the section's tapps and groups (TabManager reads them so). */
    public ArrayList<Tab> getChildren() {
        // A new one-element list on every call, so a caller can change it without changing the
        // group.
        ArrayList<Tab> children = new ArrayList<>();
        children.add(m_tab);
        return children;
    }
}
