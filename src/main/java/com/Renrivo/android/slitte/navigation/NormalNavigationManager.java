/*
 * Keeps one fragment per tapp id in the activity's fragment container: it creates a fragment on
 * first selection and afterwards only shows it while hiding all the others. m_fragments maps tapp
 * id to fragment, and tappIds records the same ids as keys. Both are filled in setFragmentNew and
 * emptied together in removeFragment. update compares the tracked ids with the current tab tree,
 * removes fragments whose tapp is gone or changed, and then asks through EventBus for a new
 * selection if the shown tapp was removed. init must run first, because without a FragmentManager
 * every lookup returns null.
 */
package com.Renrivo.android.slitte.navigation;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Der NormalNavigationManager erstellt, löscht, zeigt, versteckt die einzelnen [Fragment] innerhalb der App.
 */
public class NormalNavigationManager extends BaseNavigationManager {
    private AppCompatActivity m_activity;
    private static NormalNavigationManager INSTANCE;
    /**
     * Keyed by tapp id; it backs getFragmentByTappId and is what clearAllFragments walks.
     */
    private SparseArray<Fragment> m_fragments = new SparseArray<>();
    /**
     * Used as a set of tapp ids: values are always null, and only the keys matter when update
     * decides which fragments to keep.
     */
    private SparseArray<Integer> tappIds = new SparseArray<Integer>();
    private int m_fragmentContainerID;
    private FragmentManager m_fragmentManager;

    public static NormalNavigationManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NormalNavigationManager();
        }
        return INSTANCE;
    }

    /**
     * Also clears this class's own singleton, so the base getINSTANCE hands out a new
     * NormalNavigationManager afterwards.
     */
    @Override
    public void clearINSTANCE() {
        super.clearINSTANCE();
        INSTANCE = null;
    }

    public void init(AppCompatActivity activity, int fragmentContainerId, OnPageChanged onpageChanged) {
        m_activity = activity;
        m_fragmentContainerID = fragmentContainerId;
        m_onpageChanged = onpageChanged;
        m_fragmentManager = m_activity.getSupportFragmentManager();
        m_fragments = new SparseArray<>(); // those of a finished activity are not in this one's FragmentManager
        tappIds = new SparseArray<Integer>();
    }

    /**
     * @param tappId
     * @return fragment
     * <p/>
     * Diese Funktion erstellt ein neues (falls es noch nicht existiert) und holt es dann.
     */
    protected Fragment setFragmentNew(int tappId) {
        Fragment f = getFragmentNew(tappId);
        boolean exists = false;
        if (f != null) {
            exists = true;
        }

        // The caller must pass an id TabManager knows; onPageSelectedNew checks this before
        // calling.
        Tab tab = TabManager.getINSTANCE().getTapp(tappId);
        tab.setInjectHeader(true);

        tappIds.put(tab.getTappID(), null);
        // Set on every selection, not only when the fragment is new.
        tab.setLoadOnFirstShow(true);

        if (f == null) {
            f = TabManager.createViewFragment(tab);
        }

        FragmentTransaction transaction = m_fragmentManager.beginTransaction();

        if (!SlitteApp.isChaynsApp()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out);
            }
        }


        if (f != null) {
            if (!exists) {
                //noinspection ResourceType
                transaction.add(m_fragmentContainerID, f, "" + tab.getTappID()).commitNow();
                m_fragments.append(tab.getTappID(), f);
            }

            showFragment(f);
        }

        return f;
    }

    /**
     * @param fragment
     * <p/>
     * Zeigt ein gespeichertes Fragment und versteckt die anderen
     */
    private void showFragment(Fragment fragment) {
        // Runs one transaction per attached fragment; every fragment other than the target is
        // hidden, and any web fragment among them has its web view paused.
        for (Fragment fragmentNew : m_fragmentManager.getFragments()) {
            if (fragmentNew == fragment) {
                m_fragmentManager.beginTransaction().show(fragmentNew).commit();
            } else {
                if (fragmentNew instanceof NewURLFragment) {
                    ((NewURLFragment) fragmentNew).getWebView().onPause();
                }
                m_fragmentManager.beginTransaction().hide(fragmentNew).commit();
            }
        }
    }

    /**
     * @param tappId
     * @return fragment
     * <p/>
     * Holt ein Fragment
     */
    protected Fragment getFragmentNew(int tappId) {
        return getFragmentByTappId(tappId);
    }

    /**
     * @param tappId
     * @return fragment
     * <p/>
     * Holt ein Fragment
     */
    public Fragment getFragmentByTappId(int tappId) {
        // Before init there is no FragmentManager, so every lookup yields null and the base
        // class's forwarding methods do nothing.
        if (m_fragmentManager == null) {
            return null;
        } else {
            return m_fragments.get(tappId);
        }
    }

    /**
     * @param tabGroups
     * <p/>
     * Entfernt die Fragments, deren Tapp nicht mehr vorhanden ist oder sich geändert hat.
     */
    public void update(ArrayList<TabGroup> tabGroups) {
        List<Tab> navigationItems = null;
        // Flattens groups, their sections and each section's child tapps, skipping null, EXCLUSIVE
        // and SubTapp entries, which the container never holds; if tabGroups is null or empty, the
        // list stays null and nothing is removed.
        if (tabGroups != null && tabGroups.size() > 0) {
            navigationItems = new ArrayList<>();
            for (int i = 0; i < tabGroups.size(); i++) {
                for (Tab section : tabGroups.get(i).getChildren()) { // the section's tab: its childs are the tapps
                    List<Tab> children = section.getChilds() != null ? section.getChilds() : new ArrayList<>();
                    for (int j = 0; j < children.size(); j++) {
                        if (children.get(j) != null &&
                                children.get(j).getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE) {
                            if (!(children.get(j) instanceof SubTapp)) {
                                navigationItems.add(children.get(j));
                            }
                        }
                    }
                }
            }
        }

        if (tappIds != null && navigationItems != null) {
            List<Integer> fragmentsToRemove = new ArrayList<>();
            for (int i = 0; i < tappIds.size(); i++) {
                boolean doRemove = true;

                int currentTappId = tappIds.keyAt(i);
                for (Tab tab : navigationItems) {
                    if (tab.getTappID() == currentTappId) {
                        Fragment tmpFragment = getFragmentNew(tab.getTappID());
                        // A tab that differs from the copy stored in the fragment's arguments
                        // leaves doRemove true, so the fragment is rebuilt on its next selection.
                        // Example: tracked ids 5 and 7, with the list holding 5 unchanged and 7
                        // changed, removes only 7.
                        if (tmpFragment != null && tab.hasChanged((Tab) tmpFragment.getArguments().getParcelable("TAB_ARGS_PARCEL"))) {
                            break;
                        }
                        doRemove = false;
                        break;
                    }
                }

                if (doRemove) {
                    fragmentsToRemove.add(currentTappId);
                }
            }

            for (Integer tappID : fragmentsToRemove) {
                removeFragment(tappID);
            }
            if (fragmentsToRemove.contains(getCurrentTappId())) { // the shown tapp again (by id), or the first tapp if it is gone
                // True only when the removed current tapp still exists in the new list, which
                // means it was removed because it changed.
                boolean kept = false;
                for (Tab tab : navigationItems) {
                    kept |= tab.getTappID() == getCurrentTappId();
                }
                EventBus.getInstance().post(kept ? new OnSelectTapEvent(getCurrentTappId(), null, OnSelectTapEvent.TapEventType.TAPPID, false)
                        : new OnSelectTapEvent(m_activity.getResources().getInteger(R.integer.general_group_tappid), null, OnSelectTapEvent.TapEventType.FIRSTTAPP, false));
            }
        }
    }

    public View getRootView() {
        return m_activity.findViewById(android.R.id.content).getRootView();
    }

    public void clearAllFragments() {
        if (m_fragments != null && m_fragmentManager != null) {
            // Keys are read from the last index down because removeFragment deletes from
            // m_fragments; with 3 entries it removes keyAt(2), keyAt(1) and then keyAt(0), each
            // index still valid at its turn.
            int i = m_fragments.size();
            // remove from the last key backwards
            for (int j = 0; j < i; j++) {
                removeFragment(m_fragments.keyAt(i - 1 - j));
            }
        }
        m_fragments = new SparseArray<Fragment>();
    }

    private void removeFragment(int tappId) {
        Fragment fragment = m_fragments.get(tappId);
        if (fragment != null) {
            if (m_fragmentManager.getFragments().contains(fragment)) {
                // Allowing state loss lets removal work after the activity saved its state, and
                // committing now takes the fragment out before the maps are updated.
                m_fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }

            // Unregisters the page's callbacks so the removed web view no longer receives them.
            if (fragment instanceof NewURLFragment) {
                NewURLFragment urlFragment = (NewURLFragment) fragment;
                if (urlFragment.getWebView() != null) {
                    urlFragment.getWebView().getChaynsCalls().removeCallbacks();
                }
            }
        }
        // Both maps are cleaned even when no fragment was stored for the id, which keeps them in
        // step.
        m_fragments.remove(tappId);
        tappIds.remove(tappId);
    }
}
