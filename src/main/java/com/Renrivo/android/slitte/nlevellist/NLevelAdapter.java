/*
 * Keeps every menu entry and a filtered list of those whose parents are all expanded; the list
 * view reads only the filtered list. toggle flips an entry's expanded flag, and
 * NLevelFilter.filter then rebuilds the filtered list and notifies the view, so every toggle must
 * be followed by filter. The tapp search walks all entries, hidden or not, and counts only leaf
 * tapps.
 */
package com.Renrivo.android.slitte.nlevellist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer menu: all entries of the multi-level list, of which those are shown whose groups are expanded
 * (toggle an entry, then filter), and the search of a tapp among all entries for SelectTappTask.
 */
public class NLevelAdapter extends BaseAdapter {

    /**
     * Used only to build the empty placeholder row.
     */
    private final Activity m_activity;
    /**
     * Held by reference, not copied: changes made by the owner appear after the next filter.
     * Filter and search iterate a copy of it.
     */
    private final List<NLevelItem> m_allItems;
    /**
     * Replaced as a whole by each filter call.
     */
    private List<NLevelItem> m_filtered;
    private final NLevelFilter m_filter = new NLevelFilter();

    public NLevelAdapter(Activity activity, List<NLevelItem> items) {
        m_activity = activity;
        m_allItems = items;
        // Fills m_filtered before the first getCount; without this call getCount would hit a null
        // list.
        m_filter.filter();
    }

    @Override
    public int getCount() {
        return m_filtered.size();
    }

    @Override
    public NLevelItem getItem(int position) {
        return m_filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same entry gets another id after a filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getItem(position).getView();
        // A null row from the entry's factory becomes an empty View, so the list never receives
        // null.
        return view != null ? view : new View(m_activity);
    }

    /**
     * Expands or collapses the shown entry at this position; getFilter().filter() shows the result.
     */
    public void toggle(int position) {
        // The position is in the shown list, not the full one. Out-of-range positions are ignored.
        if (position >= 0 && position < m_filtered.size()) {
            m_filtered.get(position).toggle();
        }
    }

    public NLevelFilter getFilter() {
        return m_filter;
    }

    public class NLevelFilter {

        public void filter() {
            List<NLevelItem> filtered = new ArrayList<>();
            for (NLevelItem item : new ArrayList<>(m_allItems)) {
                if (item.isVisible()) {
                    filtered.add(item);
                }
            }
            // The new list is assigned before notifying, so the view reads the new contents.
            m_filtered = filtered;
            notifyDataSetChanged();
        }
    }

    // region tapp search

    private List<Tab> getTapps(boolean onlyNormalTapp) {
        List<Tab> tapps = new ArrayList<>();
        for (NLevelItem item : new ArrayList<>(m_allItems)) {
            // Entries that wrap something other than a TabWrap are skipped, and so are tabs with
            // children, the groups. Only leaf tapps are counted.
            Tab tab = item.getWrappedObject() instanceof TabWrap ? ((TabWrap) item.getWrappedObject()).getTab() : null;
            if (tab == null || (tab.getChilds() != null && tab.getChilds().size() > 0)) {
                continue;
            }
            // The normal-only search also drops SubTapps, tapps hidden from the menu and negative
            // tapp ids.
            if (onlyNormalTapp && (tab instanceof SubTapp || tab.isHideFromMenu() || tab.getTappID() < 0)) {
                continue;
            }
            tapps.add(tab);
        }
        return tapps;
    }

    public TappChooseResult getTappByPosition(int position, boolean onlyNormalTapp) {
        List<Tab> tapps = getTapps(onlyNormalTapp);
        // The position counts menu-order leaf tapps. For example, with entries [group, A, B hidden
        // from menu] and onlyNormalTapp true, position 0 is A and position 1 gives null.
        return position >= 0 && position < tapps.size() ? new TappChooseResult(tapps.get(position)) : null;
    }

    public TappChooseResult getTappByTappId(int tappId) {
        // The first match wins. This search and the name searches include SubTapps and hidden
        // tapps.
        for (Tab tab : getTapps(false)) {
            if (tab.getTappID() == tappId) {
                return new TappChooseResult(tab);
            }
        }
        return null;
    }

    public TappChooseResult getTappByName(String name) {
        for (Tab tab : getTapps(false)) {
            // Case-insensitive. A null name matches nothing, so the result is null.
            if (name != null && name.equalsIgnoreCase(tab.getName())) {
                return new TappChooseResult(tab);
            }
        }
        return null;
    }

    public TappChooseResult getTappByShowName(String text) {
        for (Tab tab : getTapps(false)) {
            if (text != null && text.equalsIgnoreCase(tab.getText())) {
                return new TappChooseResult(tab);
            }
        }
        return null;
    }

    /**
     * @param groupTappId the group whose first tapp is wanted
     */
    public TappChooseResult getFirstTapp(int groupTappId) {
        // When TabManager finds no first tapp for the group, the first normal leaf tapp of the
        // whole menu is used instead. The result is null if there is none.
        Tab first = TabManager.getINSTANCE().findFirstTappInGroup(groupTappId);
        if (first == null) {
            List<Tab> tapps = getTapps(true);
            first = tapps.isEmpty() ? null : tapps.get(0);
        }
        return first != null ? new TappChooseResult(first) : null;
    }

    public static class TappChooseResult {

        private final Tab m_tapp;

        public TappChooseResult(Tab tapp) {
            m_tapp = tapp;
        }

        public Tab getTapp() {
            return m_tapp;
        }
    }

    // endregion
}
