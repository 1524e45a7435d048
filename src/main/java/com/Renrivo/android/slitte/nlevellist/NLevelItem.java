package com.Renrivo.android.slitte.nlevellist;

import android.view.View;

/**
 * An entry of the multi-level list: the wrapped object, its parent entry (null on the top level), whether it is
 * expanded (a group) and the factory of its row view.
 */
public class NLevelItem {

    /**
     * An entry is expanded only when toggle() is called; it starts collapsed.
     */
    public boolean hasChilds;

    private final Object m_wrappedObject;
    private final NLevelItem m_parent;
    private final NLevelView m_nLevelView;
    private boolean m_isExpanded;
    private int m_parentId;

    public NLevelItem(Object wrappedObject, NLevelItem parent, NLevelView nLevelView) {
        m_wrappedObject = wrappedObject;
        m_parent = parent;
        m_nLevelView = nLevelView;
    }

    public Object getWrappedObject() {
        return m_wrappedObject;
    }

    public NLevelItem getParent() {
        return m_parent;
    }

    public boolean isExpanded() {
        return m_isExpanded;
    }

    public void toggle() {
        m_isExpanded = !m_isExpanded;
    }

    public void setParentId(int parentId) {
        m_parentId = parentId;
    }

    public View getView() {
        return m_nLevelView.getView(this);
    }

    /**
     * @return whether all the entries above this one are expanded, so that it is shown
     */
    boolean isVisible() {
        // Walks up to the top level. Every ancestor must be expanded, so a top-level entry is
        // always shown.
        for (NLevelItem parent = m_parent; parent != null; parent = parent.getParent()) {
            if (!parent.isExpanded()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Entries with the same wrapped object are equal. With TabWrap this means the same tab,
        // whatever the level.
        return o instanceof NLevelItem && java.util.Objects.equals(m_wrappedObject, ((NLevelItem) o).m_wrappedObject);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(m_wrappedObject);
    }
}
