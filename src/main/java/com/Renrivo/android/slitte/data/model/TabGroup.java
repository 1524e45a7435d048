package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

/**
 * A section of the menu: a group tab and the tapps in it.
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

    public ArrayList<Tab> getChildren() {
        return m_tab.getChilds();
    }
}
