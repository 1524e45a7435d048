/*
 * Feeds a ViewPager one fragment per Tab held in an internal list. updateAllTabs replaces that
 * list, and getCount and getPageTitle read it. getItem builds a fragment for a tab through
 * TabManager and flags the first tab to load when first shown. getFragment first looks for an
 * existing fragment whose tab argument has the same tapp ID, and only falls back to getItem.
 */
package com.Renrivo.android.slitte.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabManager;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.List;

/**
 * A FragmentStatePagerAdapter that returns a fragment for each tab.
 */
public class SectionPagerAdapter extends FragmentStatePagerAdapter {
    private final static String TAG = SectionPagerAdapter.class.getName();

    /**
     * Owned list; updateAllTabs refills it rather than keeping the caller's list.
     */
    private ArrayList<Tab> m_alAllTabs;
    private FragmentManager m_fragmentManager;
    private boolean m_isChangeTapps = false;

    public SectionPagerAdapter(FragmentManager fm) {
        super(fm);
        this.m_fragmentManager = fm;
        m_alAllTabs = new ArrayList<>();
    }

    public SectionPagerAdapter(FragmentManager fm, ViewPager viewpager) {
        super(fm);
        Log.v(TAG, "SectionPagerAdapter");
        this.m_fragmentManager = fm;
        m_alAllTabs = new ArrayList<>();
    }

    /**
     * A null argument leaves the adapter empty. No change notification is issued here, so the
     * pager sees the new count only once the caller notifies it.
     */
    public void updateAllTabs(ArrayList<Tab> tabs) {
        Log.v(TAG, "updateAllTabs");
        m_alAllTabs.clear();
        if (tabs != null) {
            m_alAllTabs.addAll(tabs);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to get the fragment for the given position.
        Log.v(TAG, "getItem", new LogData().add("iPosition", position));
        Fragment fragment = null;
        // Positions at or beyond the tab count yield null instead of throwing.
        if (position < m_alAllTabs.size()) {
            // Check if the position is the first page
            if (position == 0) m_alAllTabs.get(position).setLoadOnFirstShow(true);
            fragment = TabManager.createViewFragment(m_alAllTabs.get(position));
        }
        return fragment;
    }

    public Fragment getFragment(int position) {
        if (m_fragmentManager != null) {
            List<Fragment> al_fragments = m_fragmentManager.getFragments();
            // Fragments are matched by the tapp ID of the Tab stored under TAB_ARGS_PARCEL in
            // their arguments; the first match wins.
            if (position < m_alAllTabs.size()) {
                Tab thisTab = m_alAllTabs.get(position);

                if (al_fragments != null) {
                    for (int i = 0; i < al_fragments.size(); i++) {
                        Fragment f = al_fragments.get(i);

                        if (f != null) {
                            Tab tabInFragment = f.getArguments().getParcelable("TAB_ARGS_PARCEL");
                            if (tabInFragment.getTappID() == thisTab.getTappID()) {
                                return f;
                            }
                        }
                    }
                }
            }
        }
        // Reached when there is no manager, the position is out of range, or no fragment matches.
        return getItem(position);
    }


    @Override
    public int getCount() {
        return m_alAllTabs.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // No range check here, unlike getItem: an index past the end throws
        // IndexOutOfBoundsException.
        return m_alAllTabs.get(position).getText().toUpperCase();
    }

}
