package com.Renrivo.android.slitte.nlevellist;

import com.Renrivo.android.slitte.data.model.Tab;

/**
 * A tapp as an entry of the drawer menu, with its depth in the menu.
 */
public class TabWrap {

    private final Tab m_tab;
    private final int m_level;

    public TabWrap(Tab tab, int level) {
        m_tab = tab;
        m_level = level;
    }

    public Tab getTab() {
        return m_tab;
    }

    public int getLevel() {
        return m_level;
    }

    /** One entry a tapp: the drawer adds a tapp only once (TabManager checks contains). */
    @Override
    public boolean equals(Object o) {
        // The level is ignored, so the same tab at another depth counts as the same entry.
        return o instanceof TabWrap && java.util.Objects.equals(m_tab, ((TabWrap) o).m_tab);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(m_tab);
    }
}
