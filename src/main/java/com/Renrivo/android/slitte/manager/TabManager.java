/*
 * Builds and manages the navigation menu of tapps as a process-wide singleton. The constructor
 * restores the tapp list from a saved JSON preference or from a bundled raw resource, and
 * saveResponse or saveSingleResponse replace it later. getTabGroups filters that list by the
 * session's UAC group IDs and login state, splits it into TabGroup sections and sorts them.
 * tabsToListView turns the groups into a flat NLevelItem list whose lazily built row views feed an
 * NLevelAdapter on the drawer ListView, and its click listener handles selection and the group
 * expand and collapse animations. tabsToListView sets the inflater, colors, uacIDs and tabItems
 * that the row builders and lookups read later, so it must run before any row view is built.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.webkit.URLUtil;
import android.widget.HeaderViewListAdapter;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.api.models.response.TappsResponse;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.ShortcutBuilder;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.IconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.nlevellist.NLevelAdapter;
import com.Renrivo.android.slitte.nlevellist.NLevelItem;
import com.Renrivo.android.slitte.nlevellist.NLevelView;
import com.Renrivo.android.slitte.nlevellist.TabWrap;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.SwitchPlus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Lazily created singleton; clearInstance drops it so the next getINSTANCE call builds a new one
 * and reloads the saved tapps and selection counts from preferences.
 */
public class TabManager {

    /**
     * Menu colors shared by every row builder. They are loaded from ColorManager at the start of
     * tabsToListView and stay 0 until then.
     */
    private static int selectedBackgroundColor;
    private static int nonSelectedBackgroundColor;
    private static int nonSelectedExpandendChildBackgroundColor;
    private static int selectedIconColor;
    private static int arrowColor;
    private static int onlyAdminTappTextColor;
    private static int nonSelectedIconColor;
    private static int selectedTextColor;
    private static int nonSelectedTextColor;
    private static TabManager INSTANCE;
    /**
     * Top-level tapps as last received, in response order and with duplicate tapp IDs dropped by
     * fillData; groups keep their members in getChilds.
     */
    private ArrayList<Tab> tapps;
    /**
     * Server timestamp of the last full response, set only when fillData is asked to take it.
     */
    private int timestamp;
    // contains all tabs
    private ArrayList<TabGroup> _alAllTabs;
    private boolean isMenuOpended;
    /**
     * Suffixes (badge or trailing text) keyed by tapp ID; checkSubTappSuffixes copies the matching
     * one onto each Tab.
     */
    private ArrayList<Suffix> suffixes;
    private Typeface typeFaceNormal = FontManager.NORMAL;
    private Typeface typeFaceBold = FontManager.BOLD;
    /**
     * Adapter created by tabsToListView; refeshTabs and getParentPosition do nothing while it is
     * null.
     */
    private NLevelAdapter nListViewAdapter;
    /**
     * Flat list of menu rows in display order, owned by the caller of tabsToListView and filled in
     * place; getTapp(int) searches it.
     */
    private List<NLevelItem> tabItems;
    private ListView tabListView;
    private LayoutInflater inflater;
    /**
     * Duration in ms of arrow rotations and row expand or collapse animations, read from resources
     * in tabsToListView.
     */
    private int tabMenuExpandDuration;
    /**
     * Keeps the group toggle to one run per collapse click, since every collapsing child row ends
     * its own animation.
     */
    private boolean listRefreshed = false;
    private int currentLevel = 0;
    /**
     * Session UAC group IDs collected in tabsToListView and read by the row builders,
     * getFirstTapp, getBottomNavigationTabs and isTabAccessable; null means no groups, so any tapp
     * that lists UAC IDs is hidden. getTabGroups and getTapps use a local list of the same name
     * instead.
     */
    private ArrayList<Integer> uacIDs = null;
    private boolean withTitleImage;
    /**
     * Result slot written by the getFirstTapp recursion and returned by findFirstTappInGroup.
     */
    private Tab retFirstTap = null;
    /**
     * Becomes true when an expand animation finishes and is reset to false on each group expand
     * click; row builders animate rows in only while it is false.
     */
    private boolean endOfExpandAnim = false;
    private int currentTappId;
    /**
     * Row the user last clicked; row builders compare against it to highlight and animate.
     */
    private NLevelItem selectedView;
    /**
     * Orders tabs by ascending sort ID, e.g. sort IDs 30, 10, 20 become 10, 20, 30.
     */
    Comparator<Tab> tabSortComparator = (tab, tab1) -> Integer.compare(tab.getSortId(), tab1.getSortId());
    /**
     * Parent of the current tapp found by loopTabParents; reset to null before each lookup in
     * tabsToListView.
     */
    Tab slectedTabParent = null;
    /**
     * Selection count per tapp ID, persisted as JSON under PREF_TAPP_SELECTION_COUNT and used to
     * rank favorites.
     */
    private SparseIntArray tappCount;
    /**
     * Wall-clock time in ms of the current selection, initialised when the singleton is created.
     */
    private long currentTappSelected;

    /**
     * Pixel height of the visible top-level rows, spacers and login row, summed in tabsToListView
     * and reset at its start.
     */
    public int totalListHeight = 0;

    /**
     * Restore order matters: the saved response wins, and the bundled raw resource is read only
     * when no saved preference exists, because fillData always leaves tapps non-null even for an
     * empty saved response.
     */
    private TabManager() {
        String tappsSaveState = getPreference("PREF_SAVED_TAPPS");
        if (tappsSaveState != null) {
            fillData(new Gson().fromJson(tappsSaveState, TappsResponse.class), true);
        }
        if (tapps == null) {
            fillData(getLocalTapps(), true);
        }

        // Selection counts come back the same way; if nothing is saved or the text deserializes to
        // null, counting restarts from an empty map.
        String tappCountSavedState = getPreference("PREF_TAPP_SELECTION_COUNT");
        if (tappCountSavedState != null) {
            tappCount = new Gson().fromJson(tappCountSavedState, SparseIntArray.class);
        }
        if (tappCount == null) {
            tappCount = new SparseIntArray();
        }
        currentTappSelected = System.currentTimeMillis();
    }

    /**
     * Creates the instance on first use without locking, so the first call also does the
     * preference and resource reads.
     */
    public static TabManager getINSTANCE() {

        if (INSTANCE == null) {
            INSTANCE = new TabManager();
        }
        return INSTANCE;
    }

    public void setMenuOpened(boolean isMenuOpended) {
        this.isMenuOpended = isMenuOpended;
    }

    public boolean getMenuOpened() {
        return isMenuOpended;
    }

    /**
     * The order is needed: store the suffixes, schedule a menu reload, recompute the groups and
     * copy each suffix onto its Tab, then refresh the app icon badge and, if the activity exists,
     * the bottom tab badges.
     */
    public void setSuffixes(ArrayList<Suffix> suffixes) {
        this.suffixes = suffixes;

        refeshTabs();

        checkTappSuffix();
        UserManager.getINSTANCE().setIconBadge();

        if (SlitteActivity.getInstance() != null) {
            SlitteActivity.getInstance().setBottomTabBadges();
        }
    }

    public void clearInstance() {
        INSTANCE = null;
    }

    public boolean isWithTitleImage() {
        return withTitleImage;
    }

    public void setWithTitleImage(boolean withTitleImage) {
        this.withTitleImage = withTitleImage;
    }

    /**
     * Replaces the whole tapp list with a new one built from the response. A null response or
     * empty data leaves an empty list and keeps the old timestamp. Tapps whose ID is already in
     * the new list are skipped, so for IDs 5, 7, 5 only the first 5 and the 7 are kept.
     */
    private void fillData(TappsResponse tappData, boolean setTimestamp) {
        ArrayList<Tapp> tappList;
        tapps = null;
        tapps = new ArrayList<>();
        if (tappData != null) {
            tappList = tappData.getData();
        } else {
            tappList = null;
        }

        Tab tab;
        Tab childTab;

        if (tappList != null && tappList.size() > 0) {
            for (int i = 0; i < tappList.size(); i++) {

                if (tapps == null) {
                    tapps = new ArrayList<>();
                }

                tab = new Tab(tappList.get(i));

                // Tapp ID 2 gets a default headline, formatted with the location name, and a
                // default hint text, but only where the response left them null.
                if (tab.getTappID() == 2) {
                    if (tab.getHeadline() == null) {
                        tab.setHeadline(SlitteApp.getAppContext().getString(R.string.STR_DEFAULT_TITLE_ALBUMS, SlitteApp.getAppContext().getString(R.string.location_name)));
                    }

                    if (tab.getHintText() == null) {
                        tab.setHintText(SlitteApp.getAppContext().getString(R.string.STR_DEFAULT_SUBTITLE_ALBUMS));
                    }
                }

                // Direct children of a group get the same tapp-ID-2 defaults; deeper levels are
                // not visited.
                if (tab.getChilds() != null && tab.getChilds().size() > 0) {
                    ArrayList<Tab> removeList = new ArrayList<>();
                    for (int c = 0; c < tab.getChilds().size(); c++) {
                        childTab = tab.getChilds().get(c);
                        childTab.getSuffixContentUrl();

                        if (childTab.getTappID() == 2) {
                            if (childTab.getHeadline() == null) {
                                childTab.setHeadline(SlitteApp.getAppContext().getString(R.string.STR_DEFAULT_TITLE_ALBUMS, SlitteApp.getAppContext().getString(R.string.location_name)));
                            }

                            if (childTab.getHintText() == null) {
                                childTab.setHintText(SlitteApp.getAppContext().getString(R.string.STR_DEFAULT_SUBTITLE_ALBUMS));
                            }
                        }
                    }

                    for (Tab removeTab : removeList) {
                        tab.getChilds().remove(removeTab);
                    }
                }

                // Linear scan of the list built so far, so building n tapps costs up to n²/2 ID
                // comparisons.
                boolean exists = false;

                try {
                    if (tapps.size() > 0) {
                        for (Tab t : tapps) {
                            if (t.getTappID() == tab.getTappID()) {
                                exists = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!exists && tapps != null) {
                    tapps.add(tab);
                }
            }
            // tappData is non-null here because a non-empty tapp list could only come from it.
            if (setTimestamp) {
                timestamp = tappData.getTimestamp();
            }
        }
    }

    /**
     * A null response changes nothing, neither the list nor the preference. Otherwise the whole
     * response is stored as JSON so the next singleton can restore it in its constructor.
     */
    public void saveResponse(TappsResponse tappData, boolean setTimestamp) {

        if (tappData != null) {
            fillData(tappData, setTimestamp);

            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_SAVED_TAPPS", new Gson().toJson(tappData));
        }
    }

    /**
     * Überschreibt / ersetzt die Daten einer bestimmten Tapp, ohne dabei die anderen zu löschen
     *
     * @param singleTappData
     */
    public void saveSingleResponse(TappsResponse singleTappData) {

        if (singleTappData == null || singleTappData.getData() == null || singleTappData.getData().size() <= 0 || tapps == null) {
            return;
        }

        // Anzahl der zu suchenden (ersetzenden) Tapps
        for (int t = 0; t < singleTappData.getData().size(); t++) {

            // Anzahl der vorhandenen Tapps
            for (int c = 0; c < tapps.size(); c++) {
                // Prüfen, ob aktuelle Tapp gesuchte Tapp ist
                if (tapps.get(c).getTappID() == singleTappData.getData().get(t).getId()) {
                    // Every top-level entry with the same ID is replaced, not only the first.
                    tapps.set(c, new Tab(singleTappData.getData().get(t)));
                }
            }
        }
    }

    public int getTimestamp() {
        return timestamp;
    }


    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds the menu sections from tapps. Tabs are walked in list order: UNKNOWN types are
     * skipped, inaccessible ones are replaced by their fallback or dropped, and tabs with the
     * GROUPBLOCK bit become their own group of accessible children. Other tabs gather in a pending
     * list that is flushed as a DUMMY group whenever the section type changes or a group block
     * starts. Returns null when there are no tapps.
     */
    public synchronized ArrayList<TabGroup> getTabGroups() {
        int dummyCounter;
        ArrayList<UACGroup> uacFromSession = LoginManager.getInstance().getTobitSession().getUACGroups();
        ArrayList<Integer> uacIDs = null;
        if (uacFromSession != null) {
            for (int i = 0; i < uacFromSession.size(); i++) {
                if (uacIDs == null) {
                    uacIDs = new ArrayList<>();
                }
                uacIDs.add(uacFromSession.get(i).getGroupID());
            }
        }
        Tab tempTab = null;
        Tab tab;
        ArrayList<TabGroup> returnItems = null;


        // Synthetic DUMMY groups get IDs counting up from Integer.MIN_VALUE, so the first three
        // get MIN_VALUE, MIN_VALUE + 1 and MIN_VALUE + 2.
        dummyCounter = Integer.MIN_VALUE;
        if (tapps != null && tapps.size() > 0) {
            // The new list lets sub-tapps be appended without growing tapps, but its Tab objects
            // are the stored ones, so clearing their sub-tapp links below also changes tapps.
            ArrayList<Tab> tabs = new ArrayList<>(tapps);
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i) != null && tabs.get(i).getSubTapp() != null) {
                    tabs.get(i).setSubTapp(null);
                }
                if (tabs.get(i) != null && tabs.get(i).getChilds() != null) {
                    for (int j = 0; j < tabs.get(i).getChilds().size(); j++) {
                        if (tabs.get(i).getChilds().get(j).getSubTapp() != null) {
                            tabs.get(i).getChilds().get(j).setSubTapp(null);
                        }
                    }
                }
            }
            // Sub-tapps that replace their parent and are not independent join the walk as extra
            // top-level entries after all regular tapps.
            ArrayList<SubTapp> subTapps = SubTappManager.getINSTANCE().getSubTapps(false);
            if (subTapps.size() > 0) {
                for (SubTapp subTapp : subTapps) {
                    if (subTapp != null && subTapp.isReplaceParent() && !subTapp.isIndependent()) {
                        tabs.add(subTapp);
                    }
                }
            }
            ArrayList<Tab> tempItems = new ArrayList<>();
            for (int i = 0; i < tabs.size(); i++) {
                tab = tabs.get(i);
                // UNKNOWN is compared by ordinal, while the group test below uses the TAPP_TYPE
                // value as a bit flag.
                if (tab != null && tab.getType() == Tapp.TAPP_TYPE.UNKNOWN.ordinal()) {
                    continue;
                }
                // Inaccessible tabs fall back to their fallback tapp, which replaces them in the
                // menu; without one they vanish.
                if (tab != null && !isTappUAC(tab, uacIDs)) {
                    tab = tab.getFallbackTapp();
                    if (tab == null) {
                        continue;
                    }
                }
                // Group block: the pending loose tabs are closed first so they stay in front of
                // this group.
                if (tab != null && ((tab.getType() & Tapp.TAPP_TYPE.GROUPBLOCK.getValue()) > 0)) {
                    if (returnItems == null) {
                        returnItems = new ArrayList<>();
                    }
                    if (tempItems.size() > 0) {
                        tempTab = new Tab();
                        tempTab.setTappID(dummyCounter);
                        tempTab.setSectionType(tempItems.get(0).getSectionType());
                        tempTab.setChilds(new ArrayList<>(tempItems));
                        Collections.sort(tempTab.getChilds());
                        returnItems.add(new TabGroup(TabGroup.TYPE.DUMMY, tempTab));
                        dummyCounter++;
                        tempItems.clear();
                    }
                    // Children get the same access and fallback rule as top-level tabs, then the
                    // first matching parent-replacing sub-tapp is attached.
                    ArrayList<Tab> childArray = new ArrayList<>();
                    if (tab.getChilds() != null) {
                        for (int c = 0; c < tab.getChilds().size(); c++) {
                            Tab child = tab.getChilds().get(c);
                            if (!isTappUAC(child, uacIDs)) {
                                if (child.getFallbackTapp() == null) {
                                    continue;
                                }
                                child = child.getFallbackTapp();
                            }
                            if (subTapps.size() > 0) {
                                for (SubTapp subTapp : subTapps) {
                                    if (subTapp != null && subTapp.isReplaceParent()) {
                                        if (subTapp.isMySubTapp(child.getTappID())) {
                                            child.setSubTapp(subTapp);
                                            break;
                                        }
                                    }
                                }
                            }
                            childArray.add(child);
                        }
                        // A group block with no accessible children produces no group at all.
                        if (childArray.size() > 0) {
                            tempTab = new Tab(tab);
                            tempTab.setChilds(childArray);
                            Collections.sort(tempTab.getChilds());
                            // ADMIN only when the type equals GROUPBLOCK exactly; a block carrying
                            // extra flag bits, e.g. GROUPBLOCK with HIGHLIGHT, becomes OTHER.
                            returnItems.add(new TabGroup(tempTab.getType() == Tapp.TAPP_TYPE.GROUPBLOCK.getValue() ? TabGroup.TYPE.ADMIN : TabGroup.TYPE.OTHER, tempTab));
                        }
                    }
                } else {
                    if (subTapps.size() > 0) {
                        for (SubTapp subTapp : subTapps) {
                            if (tab != null && subTapp != null) {
                                if (subTapp.isReplaceParent()) {
                                    if (subTapp.isMySubTapp(tab.getTappID())) {
                                        tab.setSubTapp(subTapp);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The flag turns true when any pending tab's section type differs from this
                    // tab's. The comparison uses the tab from the list, not the fallback that may
                    // have replaced it.
                    boolean isSectionTypeEqual = false;
                    Tab currentTab = tabs.get(i);
                    for (int st = 0; st < tempItems.size(); st++) {
                        tempTab = tempItems.get(st);
                        if (tempTab != null && tempTab.getSectionType() != currentTab.getSectionType()) {
                            isSectionTypeEqual = true;
                            break;
                        }
                    }
                    // Example: pending section types A, A and current type B close the pending A
                    // tabs as one DUMMY group, and the B tab starts a new pending list.
                    if (isSectionTypeEqual && tempItems.size() > 0) {
                        if (returnItems == null) {
                            returnItems = new ArrayList<>();
                        }
                        tempTab = new Tab();
                        tempTab.setSectionType(tempItems.get(0).getSectionType());
                        tempTab.setTappID(dummyCounter);
                        tempTab.setChilds(new ArrayList<>(tempItems));
                        Collections.sort(tempTab.getChilds());
                        returnItems.add(new TabGroup(TabGroup.TYPE.DUMMY, tempTab));
                        dummyCounter++;
                        tempItems.clear();
                    }
                    tempItems.add(tab);
                }
            }

            // Loose tabs left after the walk form the last DUMMY group.
            if (tempItems.size() > 0) {

                tempTab = new Tab();
                if (tempItems.get(0) != null) {
                    tempTab.setSectionType(tempItems.get(0).getSectionType());
                }
                tempTab.setTappID(dummyCounter);
                tempTab.setChilds(new ArrayList<>(tempItems));

                if (returnItems == null) {
                    returnItems = new ArrayList<>();
                }
                Collections.sort(tempTab.getChilds());
                returnItems.add(new TabGroup(TabGroup.TYPE.DUMMY, tempTab));
                tempItems.clear();
            }
        }

        // Logged-out users get a synthetic login entry with ID -500 as the first group. It is only
        // inserted when some group exists, so a menu with no tapps also gets no login entry.
        if (!LoginManager.getInstance().isLoggedIn()) {
            Tab subTab = new Tab();
            subTab.setTappID(-500);
            subTab.setIcon(Iconify.IconValue.ts_chayns.name());
            subTab.setText(SlitteApp.getAppContext().getString(R.string.fb_login));

            tempTab = new Tab();
            tempTab.setSectionType(Tapp.SECTION_TYPE.GENERAL.ordinal());
            tempTab.setTappID(-500);

            ArrayList<Tab> childs = new ArrayList<>();
            childs.add(subTab);

            tempTab.setChilds(childs);

            if (returnItems != null) {
                returnItems.add(0, new TabGroup(TabGroup.TYPE.DUMMY, tempTab));
            }
        }

        // Each group's direct children were ordered with the Tab natural order above; below them,
        // child lists are sorted by sort ID.
        if (returnItems != null) {
            for (int i = 0; i < returnItems.size(); i++) {
                sortAllTabs(returnItems.get(i).getChildren());
            }
        }
        return returnItems;
    }

    /**
     * Flattens what getTapps returns in pre-order, each tab before its descendants; gives an empty
     * list, never null, when getTapps returns null.
     */
    public ArrayList<Tab> getTappsFlat() {
        ArrayList<Tab> adminTabList = new ArrayList<>();
        ArrayList<Tab> recievedTapps = getTapps();
        if (recievedTapps != null) {
            for (int i = 0; i < recievedTapps.size(); i++) {

                if (recievedTapps.get(i) == null) {
                    continue;
                }

                Tab tab = recievedTapps.get(i);

                addChildTapp(adminTabList, tab);
            }
        }
        return adminTabList;
    }

    /**
     * Recursive pre-order walk; null tabs are skipped together with everything below them.
     */
    private void addChildTapp(ArrayList<Tab> adminTabList, Tab tabItem) {

        if (tabItem != null) {
            adminTabList.add(tabItem);
            if (tabItem.getChilds() != null) {
                for (Tab childTab : tabItem.getChilds()) {
                    addChildTapp(adminTabList, childTab);
                }
            }
        }
    }

    /**
     * Returns only leaf tapps the session may open, gathered from every level of tapps and sorted
     * by the Tab natural order. A sort failure is logged and the list is left in walk order;
     * returns null when tapps is empty.
     */
    public ArrayList<Tab> getTapps() {
        ArrayList<UACGroup> uacFromSession = LoginManager.getInstance().getTobitSession().getUACGroups();
        ArrayList<Integer> uacIDs = null;
        if (uacFromSession != null) {
            for (int i = 0; i < uacFromSession.size(); i++) {
                if (uacIDs == null) {
                    uacIDs = new ArrayList<>();
                }
                uacIDs.add(uacFromSession.get(i).getGroupID());
            }
        }

        Tab tab;
        ArrayList<Tab> returnItems = null;

        if (tapps != null && tapps.size() > 0) {
            for (int i = 0; i < tapps.size(); i++) {
                tab = tapps.get(i);
                if (returnItems == null) {
                    returnItems = new ArrayList<>();
                }
                addChildTappsToArray(returnItems, tab, uacIDs);
            }
            if (returnItems != null) {
                try {
                    Collections.sort(returnItems);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return returnItems;
    }

    /**
     * Groups contribute no entry themselves and their own UAC rights are not checked, so an
     * accessible leaf under an inaccessible group is still returned.
     */
    private void addChildTappsToArray(ArrayList<Tab> returnItems, Tab tab, ArrayList<Integer> uacIDs) {
        if (tab == null) {
            return;
        }

        ArrayList<Tab> childs = tab.getChilds();
        if (childs != null && childs.size() > 0) {
            for (int i = 0; i < childs.size(); i++) {
                addChildTappsToArray(returnItems, childs.get(i), uacIDs);
            }
        } else {
            if (isTappUAC(tab, uacIDs)) {
                returnItems.add(tab);
            }
        }
    }

    /**
     * Rules in order: a null tab fails; a tab needing login fails while logged out; a tab without
     * UAC IDs passes; otherwise it passes only if it shares one ID with the session. Example: tab
     * IDs 3 and 7 with session IDs 7 and 9 pass, and with a null session list fail.
     */
    public boolean isTappUAC(Tab childItem, ArrayList<Integer> uacIDs) {
        if (childItem != null) {
            if (childItem.requiresLogin() && !LoginManager.getInstance().isLoggedIn()) {
                //login erforderlich
                return false;
            }

            if (childItem.getUACIDs() == null || childItem.getUACIDs().size() == 0) {
                return true;
            } else {
                if (uacIDs == null || uacIDs.size() <= 0) {
                    return false;
                }
            }

            for (int i = 0; i < uacIDs.size(); i++) {
                if (childItem.getUACIDs().contains(uacIDs.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the built menu rows, not tapps, so it returns null before tabsToListView has filled
     * tabItems. It iterates a snapshot of the list and returns the first row whose tab has the ID.
     */
    public Tab getTapp(int tappID) {

        if (tabItems != null) {
            ArrayList<NLevelItem> tempItems = new ArrayList<>(tabItems);
            for (NLevelItem tab : tempItems) {
                Tab dt = ((TabWrap) tab.getWrappedObject()).getTab();
                if (dt.getTappID() == tappID) {
                    return dt;
                }
            }
        }

        return null;
    }

    /**
     * Case-insensitive name search one level deep: for a tapp with children only the children are
     * compared, never the group's own name; the first match wins.
     */
    public Tab getTapp(String tappName) {
        if (tappName != null) {
            if (tapps != null && tapps.size() > 0) {

                for (int i = 0; i < tapps.size(); i++) {
                    if (tapps.get(i).getChilds() != null && tapps.get(i).getChilds().size() > 0) {
                        for (int j = 0; j < tapps.get(i).getChilds().size(); j++) {
                            if (tapps.get(i).getChilds().get(j).getName() != null && tapps.get(i).getChilds().get(j).getName().equalsIgnoreCase(tappName)) {
                                return tapps.get(i).getChilds().get(j);
                            }
                        }
                    } else {
                        if (tapps.get(i).getName() != null && tapps.get(i).getName().equalsIgnoreCase(tappName)) {
                            return tapps.get(i);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lists the IDs of top-level tapps, or of their direct children for groups, in list order;
     * returns null for an empty list or when any exception occurs.
     */
    public ArrayList<Integer> getTappIds() {

        try {
            if (tapps != null && tapps.size() > 0) {

                ArrayList<Integer> tappIds = new ArrayList<>();
                for (int i = 0; i < tapps.size(); i++) {
                    if (tapps.get(i) != null && tapps.get(i).getChilds() != null && tapps.get(i).getChilds().size() > 0) {
                        for (int j = 0; j < tapps.get(i).getChilds().size(); j++) {
                            tappIds.add(tapps.get(i).getChilds().get(j).getTappID());
                        }
                    } else {
                        // A null entry fails the check above and lands here, where it throws and
                        // the catch turns the whole result into null.
                        tappIds.add(tapps.get(i).getTappID());
                    }
                }
                return tappIds;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Collects entries whose type equals GROUPBLOCK exactly, looking at direct children for groups
     * and at the tapp itself otherwise; returns null when none match.
     */
    public ArrayList<Tab> getRssTapps() {

        ArrayList<Tab> rssTapps = null;

        if (tapps != null && tapps.size() > 0) {
            for (int i = 0; i < tapps.size(); i++) {
                if (tapps.get(i).getChilds() != null && tapps.get(i).getChilds().size() > 0) {
                    for (int j = 0; j < tapps.get(i).getChilds().size(); j++) {
                        if (tapps.get(i).getChilds().get(j).getType() == Tapp.TAPP_TYPE.GROUPBLOCK.getValue()) {
                            if (rssTapps == null) {
                                rssTapps = new ArrayList<>();
                            }
                            rssTapps.add(tapps.get(i).getChilds().get(j));
                        }
                    }
                } else {
                    if (tapps.get(i).getType() == Tapp.TAPP_TYPE.GROUPBLOCK.getValue()) {
                        if (rssTapps == null) {
                            rssTapps = new ArrayList<>();
                        }
                        rssTapps.add(tapps.get(i));
                    }
                }
            }
        }

        return rssTapps;
    }

    /**
     * Always marks the tab selected. Counting happens only on API level 25 (N_MR1) or above and
     * only for tapps that are visible, not ID tapps and not admin-only; the updated map is saved
     * and ShortcutBuilder.createAppFlag is called.
     */
    public void selectTapp(Tab tab) {
        if (tab != null) {
            tab.setSelected(true);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        if (tab == null || tab.isHideFromMenu() || tab.isChaynsIdTapp() || tab.isShowOnlyAdminMode()) {
            return;
        }

        // SparseIntArray.get returns 0 for a missing key, so the first selection stores 1.
        int count = tappCount.get(tab.getTappID()) + 1;
        tappCount.put(tab.getTappID(), count);
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_SELECTION_COUNT", new Gson().toJson(tappCount));
        ShortcutBuilder.createAppFlag();
    }

    /**
     * Picks up to three tapps with the highest selection counts, skipping IDs that have no menu
     * row (getTapp(int) searches tabItems). Works on a clone so tappCount itself is not changed.
     */
    public ArrayList<Tab> getFavoriteTapps() {

        ArrayList<Tab> returnTab = new ArrayList<>();

        if (tappCount.size() <= 0) {
            return returnTab;
        }
        SparseIntArray mapTmp = tappCount.clone();
        ArrayList<Tab> tabList = tapps;

        if (tabList == null || tabList.isEmpty()) {
            return returnTab;
        }

        // The <= test lets the later key win a tie, and keys are ascending; counts 4→5, 9→5, 12→2
        // yield tapps 9, 4, 12.
        for (int i = 0; i < 3; i++) {
            int maxValue = Integer.MIN_VALUE;
            Integer favoriteTappId = -1;
            for (int j = 0; j < mapTmp.size(); j++) {
                if (maxValue <= mapTmp.valueAt(j)) {
                    if (getTapp(mapTmp.keyAt(j)) != null) {
                        maxValue = mapTmp.valueAt(j);
                        favoriteTappId = mapTmp.keyAt(j);
                    }
                }
            }
            // Negative IDs are never picked, and a round that finds nothing adds nothing, so fewer
            // than three may return.
            if (favoriteTappId >= 0) {
                returnTab.add(getTapp(favoriteTappId));
                mapTmp.removeAt(mapTmp.indexOfKey(favoriteTappId));
            }
        }
        return returnTab;
    }

    public int getCurrentTappId() {
        return currentTappId;
    }

    public void setCurrentTappId(int currentTappId) {
        this.currentTappId = currentTappId;
    }

    public long getCurrentTappSelected() {
        return currentTappSelected;
    }

    public void setCurrentTappSelected(long currentTappSelected) {
        this.currentTappSelected = currentTappSelected;
    }

    /**
     * Reads the bundled tapps JSON in one read sized by available(). Any failure is logged, a tab
     * download is requested from SlitteDataService, and null is returned, which leaves an empty
     * tapp list.
     */
    private TappsResponse getLocalTapps() {
        TappsResponse tapp = null;
        try {
            InputStream is = SlitteApp.getAppContext().getResources().openRawResource(R.raw.tapps);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            String appsString = new String(buffer);
            tapp = new Gson().fromJson(appsString, TappsResponse.class);

        } catch (Exception e) {
            e.printStackTrace();

            try {
                SlitteApp.getAppContext().startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return tapp;
    }

    /**
     * The fragment gets the tab as a Parcelable under TAB_ARGS_PARCEL via buildBundle.
     */
    public static Fragment createViewFragment(Tab tab) {
        return Fragment.instantiate(SlitteApp.getAppContext(), NewURLFragment.class.getName(), buildBundle(tab));
    }

    private static Bundle buildBundle(Tab tab) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("TAB_ARGS_PARCEL", tab);
        return bundle;
    }

    /**
     * Sorts the children of the given tabs recursively by their sort id
     *
     * @param items tabs
     */
    private void sortAllTabs(ArrayList<Tab> items) {
        // Depth-first: each tab's children are sorted after their own children, so every level
        // ends up ordered by sort ID.
        if (items.size() < 0) {
            return;
        }

        for (Tab item : items) {
            if (item != null) {
                if (item.getChilds() != null && item.getChilds().size() > 0) {
                    sortAllTabs(item.getChilds());

                    Collections.sort(item.getChilds(), tabSortComparator);
                }
            }
        }
    }

    /**
     * Reloads the drawer on the UI thread, but only after tabsToListView has created an adapter;
     * SlitteActivity must exist at that point.
     */
    public void refeshTabs() {
        if (nListViewAdapter != null) {
            SlitteActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SlitteActivity.getInstance().loadTabs(false);
                }
            });
        }
    }

    /**
     * Attaches each parent-replacing sub-tapp to the tapp it belongs to, searching the children of
     * every tab in whatever _alAllTabs holds now.
     */
    public void checkSubTapps() {
        // Sicherstellen, dass die SubTapps zu den Tabs gesetzt werden
        ArrayList<SubTapp> subTapps;

        subTapps = SubTappManager.getINSTANCE().getSubTapps(false);
        if (subTapps.size() > 0) {
            for (SubTapp subTapp : subTapps) {
                // Wenn Parent ersetzt werden soll, dann...
                if (subTapp != null && subTapp.isReplaceParent()) {
                    // ...(kann null sein) ...
                    if (_alAllTabs != null) {
                        // ...TapGruppen nach Tapps durchsuchen.
                        for (TabGroup tabGroup : _alAllTabs) {
                            if (tabGroup.getChildren() != null) {
                                for (Tab tab : tabGroup.getChildren()) {
                                    ArrayList<Tab> alChilds = null;

                                    //Prüfen auf Gruppen
                                    if (tab.getChilds() != null) {
                                        alChilds = new ArrayList<>(tab.getChilds());
                                    }
                                    setSubTappParent(subTapp, alChilds);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first search. The return only ends the current list, so after a match inside a nested
     * list the caller keeps checking later siblings, and one sub-tapp can be attached in several
     * branches.
     */
    private void setSubTappParent(SubTapp subTapp, ArrayList<Tab> alChilds) {
        if (alChilds != null) {
            for (Tab child : alChilds) {
                // Prüfen, ob Kind gesuchter Tapp ist
                if (subTapp.isMySubTapp(child.getTappID())) {
                    // Wenn ja, dann uns SubTapp als Parent setzen...
                    child.setSubTapp(subTapp);
                    // ... und Liste beenden.
                    return;
                }
                // Falls Tapp ein Kind hat, mit diesem Funktion rekursiv fortfahren.
                if (child.getChilds() != null && child.getChilds().size() > 0) {
                    setSubTappParent(subTapp, new ArrayList<>(child.getChilds()));
                }
            }
        }
    }

    /**
     * Recomputes the groups, keeps them in _alAllTabs, and copies suffixes onto the Tab objects
     * reachable from them.
     */
    public void checkTappSuffix() {
        _alAllTabs = getTabGroups();
        if (_alAllTabs != null) {
            for (TabGroup tabGroup : _alAllTabs) {
                if (tabGroup.getChildren() != null) {
                    checkSubTappSuffixes(tabGroup.getChildren());
                }
            }
        }
    }

    private void checkSubTappSuffixes(ArrayList<Tab> alChildren) {
        Suffix suffix;

        // Wenn übergebenge Liste existiert, dann...
        if (alChildren != null) {
            // ... jeden Tapp darin durchsuchen (falls nicht gleich fertig).
            for (Tab child : alChildren) {

                if (child == null) {
                    continue;
                }

                // The old suffix is cleared first, so a tapp that no longer has one shows none;
                // with several suffixes for one ID the last in the list wins.
                child.setSuffix(null);

                // Wenn Liste mit Suffixes existiert, dann...
                if (suffixes != null && suffixes.size() > 0) {
                    // ... prüfen, ob zugehöriges Suffix gesucht ist, falls ja, dann Tab zuweisen.
                    for (int i = 0; i < suffixes.size(); i++) {
                        suffix = suffixes.get(i);
                        // Bei Treffer, Suffix setzen.
                        if (suffix.getTappId().intValue() == child.getTappID()) {
                            child.setSuffix(suffix);
                        }
                    }
                }
                // Falls bearbeitete Tapp Kinder hat, dann rekursiver Aufruf (Liste an Kindern als übergabe Parameter) .
                if (child.getChilds() != null && child.getChilds().size() > 0) {
                    checkSubTappSuffixes(new ArrayList<>(child.getChilds()));
                }
            }
        }
    }

    /**
     * Finds the top-level tab with the given ID in each group and searches below it for the first
     * leaf that can be opened. Every group holding the ID is searched, so a later group can
     * overwrite an earlier result; returns null when nothing fits.
     */
    public Tab findFirstTappInGroup(int tappID) {
        Queue<Tab> queue = new LinkedList<>();
        retFirstTap = null;
        _alAllTabs = getINSTANCE().getTabGroups();
        if (_alAllTabs != null) {
            for (TabGroup tabGroup : _alAllTabs) {
                if (tabGroup.getChildren() != null) {
                    for (Tab tab : tabGroup.getChildren()) {
                        if (tab != null) {
                            if (tab.getTappID() == tappID) {
                                queue.offer(tab);
                                getFirstTapp(queue);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return retFirstTap;
    }

    /**
     * Level-order search: it polls one tab, queues children that have their own child list, and
     * checks its leaves in order. A leaf qualifies when it is not the imprint tapp, passes UAC
     * with the field uacIDs, is not in EXCLUSIVE view mode and is not a sub-tapp; the first one
     * returns at once.
     */
    private void getFirstTapp(Queue<Tab> queue) {
        if (queue.isEmpty()) {
            return;
        }
        Tab tempTab = queue.poll();
        if (tempTab.getChilds() != null) {
            for (int i = 0; i < tempTab.getChilds().size(); i++) {
                if (tempTab.getChilds().get(i).getChilds() != null) {
                    queue.offer(tempTab.getChilds().get(i));
                } else {
                    if (tempTab != null) {
                        retFirstTap = tempTab.getChilds().get(i);
                        if (SettingsManager.getINSTANCE().getImprint().getImprintTappId() != retFirstTap.getTappID() && isTappUAC(retFirstTap, uacIDs) && retFirstTap.getLayoutOptions().getViewMode() != LayoutOptions.ViewModes.EXCLUSIVE && !retFirstTap.isSubTapp()) {
                            return;
                        }
                        retFirstTap = null;
                    }
                }
            }
            // One recursion per queued tab, so deep or wide trees add stack depth.
            getFirstTapp(queue);
        }
    }

    /**
     * Returns up to five tapps for the bottom navigation; counter tracks the remaining slots.
     */
    public ArrayList<Tab> getBottomNavigationTabs() {
        int counter = 5;
        ArrayList<Tab> tabItems = new ArrayList<>();
        _alAllTabs = getINSTANCE().getTabGroups();
        if (_alAllTabs != null && _alAllTabs.size() > 0) {
            for (TabGroup tabGroup : _alAllTabs) {
                if (tabGroup.getChildren() != null) {
                    for (Tab tab : tabGroup.getChildren()) {
                        ArrayList<Tab> tappItems = null;
                        if (tab.getChilds() != null) {
                            tappItems = new ArrayList<>(tab.getChilds());
                        }
                        // Without the app-type flag only the group whose ID matches the
                        // general_group_tappid resource is used, and its direct leaves are
                        // filtered by ID-tapp flag, UAC and view mode.
                        if (!SlitteApp.isChaynsApp()) {
                            if (tappItems != null) {
                                if (tab.getTappID() == SlitteApp.getAppContext().getResources().getInteger(R.integer.general_group_tappid)) {
                                    boolean firstEntry = true;
                                    for (Tab subItem : tappItems) {
                                        if (subItem.getChilds() != null) {
                                            continue;
                                        }
                                        if (subItem.isChaynsIdTapp()) {
                                            continue;
                                        }
                                        if (!isTappUAC(subItem, uacIDs)) {
                                            continue;
                                        }
                                        if (subItem.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE) {
                                            continue;
                                        }
                                        if (counter <= 0) {
                                            break;
                                        }
                                        // The first leaf that passes the filters is taken even
                                        // when hidden from the menu; later ones only when visible.
                                        if (firstEntry || !subItem.isHideFromMenu()) {
                                            tabItems.add(subItem);
                                            counter--;
                                        }
                                        firstEntry = false;
                                    }
                                }
                            }
                        } else {
                            // With the app-type flag, grandchildren of every group are used
                            // instead; no UAC check is made here, and entries whose parent is
                            // hidden are skipped.
                            if (tappItems != null) {
                                for (Tab subItem : tappItems) {
                                    if (subItem.getChilds() != null) {
                                        for (Tab miniSubTab : subItem.getChilds()) {
                                            if (miniSubTab.getChilds() != null) {
                                                continue;
                                            }
                                            if (miniSubTab.getLayoutOptions().getViewMode() == LayoutOptions.ViewModes.EXCLUSIVE) {
                                                continue;
                                            }
                                            if (subItem.isHideFromMenu()) {
                                                continue;
                                            }
                                            if (counter <= 0) {
                                                break;
                                            }
                                            tabItems.add(miniSubTab);
                                            counter--;
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        return tabItems;
    }

    /**
     * Depends on the built rows and on the field uacIDs, so it returns false before tabsToListView
     * has run.
     */
    public boolean isTabAccessable(int tappId) {
        if (getTapp(tappId) != null) {
            Tab tab = getTapp(tappId);
            return isTappUAC(tab, uacIDs);
        }
        return false;
    }

    /**
     * Builds the rows for the given groups into the caller's list, sets the adapter and click
     * handling on the ListView, and returns the adapter. Rows are appended to tabItems, so the
     * caller supplies the list in the state it wants.
     */
    public NLevelAdapter tabsToListView(Activity activity, ArrayList<TabGroup> tabGroups, ListView lvDrawer, List<NLevelItem> tabItems, LayoutInflater inflater, boolean isFirstTab) {
        //Create, fill
        this.inflater = inflater;
        this.tabItems = tabItems;
        tabListView = lvDrawer;
        this._alAllTabs = tabGroups;

        // Cleared first and refilled from the session below, after the sub-tapp and suffix passes.
        uacIDs = null;

        typeFaceNormal = FontManager.NORMAL;
        typeFaceBold = FontManager.BOLD;
        totalListHeight = 0;
        selectedBackgroundColor = ColorManager.getINSTANCE().getMenuActiveBackground();
        nonSelectedIconColor = ColorManager.getINSTANCE().getMenuInActiveIcon();
        selectedIconColor = ColorManager.getINSTANCE().getMenuActiveIcon();
        arrowColor = ColorManager.getINSTANCE().getMenuInActiveIcon();
        nonSelectedBackgroundColor = ColorManager.getINSTANCE().getMenuInActiveBackground();
        nonSelectedExpandendChildBackgroundColor = ColorManager.getINSTANCE().getMenuGroupExpandBackground();
        selectedTextColor = ColorManager.getINSTANCE().getMenuActiveText();
        nonSelectedTextColor = ColorManager.getINSTANCE().getBodyText();
        onlyAdminTappTextColor = ColorManager.getINSTANCE().getMenuAdminOnlyText();

        tabMenuExpandDuration = SlitteApp.getAppContext().getResources().getInteger(R.integer.tab_menu_expand_duration);
        // checkSubTapps works on the tabGroups just stored; checkTappSuffix then replaces
        // _alAllTabs with a fresh getTabGroups result.
        checkSubTapps();
        checkTappSuffix();

        final Activity clickActivity = activity;

        ArrayList<UACGroup> uacFromSession = LoginManager.getInstance().getTobitSession().getUACGroups();
        if (uacFromSession != null) {
            for (int i = 0; i < uacFromSession.size(); i++) {
                if (uacIDs == null) {
                    uacIDs = new ArrayList<>();
                }
                uacIDs.add(uacFromSession.get(i).getGroupID());
            }
        }

        // Logged-out users get a login row with ID -500 at the top, built like a child row.
        if (!LoginManager.getInstance().isLoggedIn()) {
            Tab subTab = new Tab();
            subTab.setTappID(-500);
            subTab.setIcon(Iconify.IconValue.ts_chayns.name());
            subTab.setText(SlitteApp.getAppContext().getString(R.string.fb_login));


            // Level 0 with no parent; the view is inflated again on each getView call.
            NLevelItem item = new NLevelItem(new TabWrap(subTab, 0), null, new NLevelView() {
                private TextView tvTitle;
                private IconTextView itvTappIcon;
                private RelativeLayout rlLeftMenuItemContainer;

                @Override
                public View getView(final NLevelItem item) {
                    if (TabManager.this.inflater == null)
                        return null;

                    View view = TabManager.this.inflater.inflate(R.layout.left_menu_child, null);

                    tvTitle = (TextView) view.findViewById(R.id.tvTappName);
                    itvTappIcon = (IconTextView) view.findViewById(R.id.itvTappIcon);
                    ImageView ivTappIconImage = (ImageView) view.findViewById(R.id.ivTappIconImage);
                    tvTitle.setTextColor(nonSelectedTextColor);
                    rlLeftMenuItemContainer = (RelativeLayout) view.findViewById(R.id.rlLeftMenuItemContainer);
                    if (selectedView != null && item.equals(selectedView)) {
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    } else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                    String tabText = ((TabWrap) item.getWrappedObject()).getTab().getText();
                    if (subTab.isShowOnlyAdminMode()) {
                        tvTitle.setTextColor(onlyAdminTappTextColor);
                    } else {
                        tvTitle.setTextColor(nonSelectedTextColor);
                    }
                    rlLeftMenuItemContainer.setPadding(0, 0, 0, 0);
                    tvTitle.setText(tabText);
                    tvTitle.setTypeface(typeFaceNormal);
                    itvTappIcon.setTextColor(nonSelectedIconColor);
                    String icon = subTab.getIcon();
                    String iconUrl = subTab.getIconUrl();
                    String base64 = subTab.getIconBase64();

                    // Icon source precedence: Base64 data, then a valid URL, then the named font
                    // icon.
                    if (StaticMethods.isBase64(base64)) {
                        getTappIconFromBase64(base64, itvTappIcon, ivTappIconImage, subTab.getIcon());
                    } else if (URLUtil.isValidUrl(iconUrl)) {
                        getTappIconFromUrl(iconUrl, itvTappIcon, ivTappIconImage, subTab.getIcon());
                    } else {
                        itvTappIcon.setText(IconManager.getINSTANCE().getFontAwesomeIcon(subTab.getIcon()));
                        itvTappIcon.setVisibility(View.VISIBLE);
                        ivTappIconImage.setVisibility(View.GONE);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Without the app-type flag, the debug preference PREF_DEBUG_LOGIN_V2
                            // switches to a Custom Tab opening the login page with the locationid
                            // resource; otherwise LoginManager handles login.
                            if (!SlitteApp.isChaynsApp()) {
                                boolean useCustomTabs = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_DEBUG_LOGIN_V2", false);
                                String url = "https://frontend.example/chaynsnet-runtime/v2/?tappid=407516&colorMode=0&inAppLogin=1&locationId=" + activity.getResources().getInteger(R.integer.locationid);

                                if (useCustomTabs) {
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(null);
                                    builder.setToolbarColor(ColorManager.getINSTANCE().getToolbar());
                                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_arrow_back));
                                    builder.setShowTitle(true);
                                    builder.addDefaultShareMenuItem();
                                    builder.enableUrlBarHiding();
                                    CustomTabsIntent customTabsIntent = builder.build();
                                    // The intent is restricted to one fixed browser package.
                                    customTabsIntent.intent.setPackage("com.android.chrome");
                                    customTabsIntent.launchUrl(activity, Uri.parse(url));
                                } else {
                                    //Der LoginAufruf selbst sollte in der LoginManager Klasse gekapselt werden
                                    LoginManager.getInstance().login(clickActivity, false);
                                }

                            } else {
                                //Der LoginAufruf selbst sollte in der LoginManager Klasse gekapselt werden
                                LoginManager.getInstance().login(clickActivity, false);
                            }
                        }
                    });

                    return view;
                }
            });

            // Added only once per NLevelItem.equals, and only then does its height count.
            if (!this.tabItems.contains(item)) {
                this.tabItems.add(item);
                totalListHeight += SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_child_height);
            }
        }
        if (tabGroups != null) {

            // For each tab in each group, its children are added recursively at level 0, then a
            // spacer row for that tab follows them.
            for (TabGroup tabGroup : tabGroups) {

                if (tabGroup.getChildren() == null) {
                    continue;
                }

                for (Tab tab : tabGroup.getChildren()) {

                    if (tab == null) {
                        continue;
                    }
                    ArrayList<Tab> tappItems = null;

                    // Falls bearbeiteter Tapp Kinder hat...
                    if (tab.getChilds() != null)
                        // ... dann Liste übergeben ...
                        tappItems = new ArrayList<>(tab.getChilds());
                    // Untergeordnete hinzufügen
                    getTabChildren(tappItems, null, 0, tab.getType(), tab.getTappID());

                    // Übergeordnete hinzufügen

                    NLevelItem item = buildGroupSpacerNLevelItem(tab);
                    TabManager.this.tabItems.add(item);

                    if (currentLevel == 0) {
                        totalListHeight += SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_group_spacer);
                    }
                }
            }

            // Looks at the row just before the final spacer and removes it when its tab text is
            // exactly "Default".
            NLevelItem item = this.tabItems.get(this.tabItems.size() - 2);
            if (((TabWrap) item.getWrappedObject()).getTab().getText() != null && ((TabWrap) item.getWrappedObject()).getTab().getText().equals("Default")) {
                this.tabItems.remove(this.tabItems.size() - 2);
            }

            //Create adapters
            nListViewAdapter = new NLevelAdapter(activity, this.tabItems);

            if (tabListView != null) {
                tabListView.setAdapter(nListViewAdapter);
                // The cast to HeaderViewListAdapter requires the ListView to have a header or
                // footer; with one header row, list position p is adapter index p - 1, which
                // toggle(position - 1) relies on.
                tabListView.setOnItemClickListener((parent, view, position, id) -> {
                    if (!(parent.getItemAtPosition(position) instanceof NLevelItem)) {
                        return;
                    }

                    NLevelItem item1 = (NLevelItem) parent.getItemAtPosition(position);
                    selectedView = item1;
                    // Leaf click: clears all selections, marks this tab, posts OnSelectTapEvent
                    // with its ID and redraws the rows.
                    if (!item1.hasChilds) {
                        unselectAll();
                        Tab selectedTapp = ((TabWrap) item1.getWrappedObject()).getTab();
                        selectedTapp.setSelected(true);
                        EventBus.getInstance().post(new OnSelectTapEvent(selectedTapp.isSelected(), selectedTapp.getTappID(), null, OnSelectTapEvent.TapEventType.TAPPID, false));

                        ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    } else {
                        // Expand: toggle the group and refilter; resetting endOfExpandAnim lets
                        // the new child rows run their expand animation.
                        if (!item1.isExpanded()) {

                            // load group children
                            NLevelAdapter adapter = (NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter();

                            adapter.toggle(position - 1);
                            adapter.getFilter().filter();
                            endOfExpandAnim = false;
                        } else {
                            // collaps group
                            if (item1.hasChilds) {
                                if (view != null) {
                                    final ImageView ivArrow = (ImageView) view.findViewById(R.id.ivLeftMenuGroupArrow);

                                    if (ivArrow != null) {
                                        // The arrow turns from 90° back to 0° over the menu
                                        // animation duration and keeps the end state.
                                        ivArrow.setRotation(0.0f);
                                        RotateAnimation animate = new RotateAnimation(
                                                90.0f,
                                                0.0f,
                                                Animation.RELATIVE_TO_SELF,
                                                0.5f,
                                                Animation.RELATIVE_TO_SELF,
                                                0.5f);
                                        animate.setInterpolator(new LinearInterpolator());
                                        animate.setDuration(tabMenuExpandDuration);
                                        animate.setFillAfter(true);
                                        ivArrow.startAnimation(animate);
                                    }
                                }
                            }

                            // müssen alle Einträge auf die der Filter nicht zutrifft zu läuft die folgende
                            // Funktion immer 2x, daher stelle sicher dass sie abgearbeitet wird
                            listRefreshed = false;
                            // Only direct children of the clicked group are collapsed here; each
                            // child animates out, and the first to finish toggles the group.
                            for (NLevelItem itemx : TabManager.this.tabItems) {
                                if (item1.equals(itemx.getParent())) {
                                    collapseGroup(itemx, position);
                                }
                            }
                        }
                    }
                });
            }
        }
        // Unless building for the first tab, the group holding the current tapp is expanded again.
        slectedTabParent = null;
        if (!isFirstTab) {
            getParentPosition();
        }
        return nListViewAdapter;
    }

    /**
     * Every row's tab is unselected; rows must wrap a TabWrap.
     */
    private void unselectAll() {
        for (NLevelItem item : tabItems) {
            ((TabWrap) item.getWrappedObject()).getTab().setSelected(false);
        }
    }

    /**
     * Recomputes the groups and scans them until loopTabParents sets slectedTabParent, which the
     * caller resets to null first.
     */
    private void getTabParent(int tabID) {
        _alAllTabs = getINSTANCE().getTabGroups();
        if (_alAllTabs != null) {
            for (TabGroup tabGroup : _alAllTabs) {
                if (tabGroup.getChildren() != null) {
                    for (Tab tab : tabGroup.getChildren()) {
                        if (slectedTabParent == null) {
                            loopTabParents(tab, tabID);
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets slectedTabParent to the parent of the first direct child with the ID. The loop
     * continues after a deeper match, so a later sibling that matches directly overwrites the
     * result.
     */
    private void loopTabParents(Tab parent, int tabID) {
        // Falls bearbeitete Tapp Kinder hat, dann Funktion rekursiv aufrufen.
        if (parent != null && parent.getChilds() != null) {
            for (Tab child : new ArrayList<>(parent.getChilds())) {
                // ...Prüfen, ob Kind gesuchter Tapp ist.
                if (child.getTappID() == tabID) {
                    // Wenn ja, dann Parent setzen und weiteres durchsuchen abbrechen...
                    slectedTabParent = parent;
                    break;
                } else {
                    if (child.getChilds() != null) {
                        loopTabParents(child, tabID);
                    }
                }
            }
        }
    }


    /**
     * Expands the row of the current tapp's parent. Rows are matched by the text shown in their
     * views, so with two groups of equal title the first one is toggled; rows whose view has not
     * been built are skipped.
     */
    private void getParentPosition() {
        if (nListViewAdapter != null) {
            if (nListViewAdapter.getCount() > 0) {
                getTabParent(currentTappId);

                if (slectedTabParent == null) {
                    return;
                }

                for (int i = 0; i < nListViewAdapter.getCount(); i++) {
                    NLevelItem item = nListViewAdapter.getItem(i);
                    View v = item.getView();
                    TextView textView;
                    if (v != null) {
                        // Group rows use the group_layout root and show their title in tvTitle,
                        // while tapp rows use tvTappName.
                        if (v.getId() == R.id.group_layout) {
                            textView = v.findViewById(R.id.tvTitle);
                        } else {
                            textView = v.findViewById(R.id.tvTappName);
                        }
                        if (textView != null && textView.getText().equals(slectedTabParent.getText())) {
                            ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).toggle(i);
                            ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).getFilter().filter();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recursively turns tapps into rows. Inaccessible tapps are skipped with their whole subtree;
     * groups add a group row and recurse one level deeper; leaves add an optional sub-tapp row and
     * then their own row. Only visible level-0 rows add to totalListHeight.
     */
    private void getTabChildren(ArrayList<Tab> tappItems, NLevelItem parent, int level, int tabGroupType, int parentID) {
        ArrayList<Tab> childItems;
        Tab childItem;
        if (tappItems != null && tappItems.size() > 0) {

            ArrayList<Tab> tempAppItems = new ArrayList<>(tappItems);
            for (Tab items : tempAppItems) {
                childItem = items;
                if (!isTappUAC(childItem, uacIDs)) {
                    continue;
                }
                childItems = childItem.getChilds();
                if (childItems != null && childItems.size() > 0) {

                    NLevelItem item = buildGroupNLevelItem(parent, level, tabGroupType, childItem);
                    item.setParentId(parentID);
                    // A group already present is neither added again nor descended into.
                    if (!TabManager.this.tabItems.contains(item)) {
                        TabManager.this.tabItems.add(item);
                        if (level == 0 && !childItem.isTabGroupNotVisible(TabManager.this.uacIDs)) { // in diesem Fall nicht gleich fertig
                            totalListHeight += SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_child_height);
                        }
                        getTabChildren(childItems, item, level + 1, tabGroupType, childItem.getTappID());
                    }
                } else {
                    // The sub-tapp row goes directly before the row of the tapp it belongs to.
                    if (childItem.getSubTapp() != null) {
                        NLevelItem sitem = buildSubTappNLevelItem(parent, level, tabGroupType, childItem);
                        sitem.setParentId(parentID);
                        if (!TabManager.this.tabItems.contains(sitem)) {
                            TabManager.this.tabItems.add(sitem);
                            if (level == 0 && !childItem.getSubTapp().isChaynsIdTapp() && !childItem.getSubTapp().isHideFromMenu()) {
                                totalListHeight += SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_child_height);
                            }
                        }
                    }
                    NLevelItem item = buildTappNLevelItem(parent, level, tabGroupType, childItem);
                    item.setParentId(parentID);
                    if (!TabManager.this.tabItems.contains(item)) {
                        TabManager.this.tabItems.add(item);
                        if (level == 0 && !childItem.isChaynsIdTapp() && !childItem.isHideFromMenu()) {
                            totalListHeight += SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_child_height);
                        }
                    }
                }
            }
        }
    }

    /**
     * Spacer row closing a tab's section, sized by the menu_group_spacer dimension and colored
     * with the tapp background.
     */
    private NLevelItem buildGroupSpacerNLevelItem(Tab tab) {

        return new NLevelItem(new TabWrap(tab, currentLevel), null, new NLevelView() {
            private View view;

            @Override
            public View getView(final NLevelItem item) {
                if (TabManager.this.inflater == null)
                    return null;

                view = TabManager.this.inflater.inflate(R.layout.left_menu_group_dummy, null);

                View spacer = view.findViewById(R.id.vSectionDivider);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                params.height = SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_group_spacer);
                spacer.setLayoutParams(params);

                int backgroundColor = ColorManager.getINSTANCE().getTappBackground();

                view.setBackgroundColor(backgroundColor);

                return view;
            }
        });
    }

    /**
     * Leaf row. Padding grows 50 px per level, and colors and dimming depend on admin-only state
     * and the group type.
     */
    private NLevelItem buildTappNLevelItem(NLevelItem parent, int level, int tabGroupType, Tab child) {
        return new NLevelItem(new TabWrap(child, level), parent, new NLevelView() {
            private TextView tvTitle;
            private IconTextView itvTappIcon;
            private RelativeLayout rlLeftMenuItemContainer;

            @Override
            public View getView(final NLevelItem item) {
                if (TabManager.this.inflater == null)
                    return null;

                View view = TabManager.this.inflater.inflate(R.layout.left_menu_child, null);
                ImageView ivTappIconImage = (ImageView) view.findViewById(R.id.ivTappIconImage);
                itvTappIcon = (IconTextView) view.findViewById(R.id.itvTappIcon);
                rlLeftMenuItemContainer = (RelativeLayout) view.findViewById(R.id.rlLeftMenuItemContainer);
                tvTitle = (TextView) view.findViewById(R.id.tvTappName);
                tvTitle.setTextColor(nonSelectedTextColor);
                Tab tab = ((TabWrap) item.getWrappedObject()).getTab();
                // Plain tapps are highlighted when they are the current tapp.
                if (tab.getSubTapp() == null) {
                    if (getINSTANCE().getCurrentTappId() == tab.getTappID()) {
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    } else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                } else if (!tab.getSubTapp().isReplaceParent()) {
                    if (getINSTANCE().getCurrentTappId() == tab.getTappID() || getINSTANCE().getCurrentTappId() == tab.getSubTapp().getTappID()) {
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    } else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                } else {
                    rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                }
                String tabText = ((TabWrap) item.getWrappedObject()).getTab().getText();
                // Example: level 2 gives 100 px of left padding.
                rlLeftMenuItemContainer.setPadding(level * 50, 0, 0, 0);
                tvTitle.setText(tabText);
                tvTitle.setTypeface(typeFaceNormal);
                itvTappIcon.setTextColor(nonSelectedIconColor);
                // Admin-only tapps are dimmed unless the group type carries the HIGHLIGHT bit.
                if (child.isOnlyInAdminUAC() && (tabGroupType & Tapp.TAPP_TYPE.HIGHLIGHT.getValue()) <= 0) {
                    tvTitle.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setAlpha(0.3f);
                    tvTitle.setAlpha(0.5f);
                } else {
                    itvTappIcon.setAlpha(1.0f);
                    tvTitle.setAlpha(1.0f);
                }
                String iconUrl = child.getIconUrl();
                String base64 = child.getIconBase64();

                if (StaticMethods.isBase64(base64)) {
                    getTappIconFromBase64(base64, itvTappIcon, ivTappIconImage, child.getIcon());
                } else if (URLUtil.isValidUrl(iconUrl)) {
                    getTappIconFromUrl(iconUrl, itvTappIcon, ivTappIconImage, child.getIcon());
                } else {
                    itvTappIcon.setText(IconManager.getINSTANCE().getFontAwesomeIcon(child.getIcon()));
                    itvTappIcon.setVisibility(View.VISIBLE);
                    ivTappIconImage.setVisibility(View.GONE);
                }
                // Each build lets the activity check this tapp against its bottom navigation tabs.
                SlitteActivity.getInstance().checkBottomNavTab(child);
                // prüfen ob übergeordneter aufgeklappt ist sonst animation starten
                if (selectedView != null && item.getParent() != null) {
                    String selectedTabtext = ((TabWrap) selectedView.getWrappedObject()).getTab().getText();
                    if ((((TabWrap) parent.getWrappedObject()).getTab().getText()).equals(selectedTabtext) && item.getParent().isExpanded()) {
                        if (!endOfExpandAnim) {
                            expand(rlLeftMenuItemContainer);
                        }
                    }
                }
                View returnView = view;
                // Hidden, ID-tapp and parent-replaced tapps get an empty Space view, on which the
                // suffix views are not found.
                if (child.isChaynsIdTapp() || child.isHideFromMenu() || (child.getSubTapp() != null && child.getSubTapp().isReplaceParent())) {
                    returnView = new Space(SlitteActivity.getInstance().getApplication());
                }

                setTappSuffix(returnView, child, tvTitle.getCurrentTextColor());

                return returnView;
            }
        });
    }

    /**
     * Type 0 shows plain suffix text in the title's color, type 1 shows a bubble with the layout's
     * own color; other types, empty text or a view without these ids show nothing. A null type
     * throws NullPointerException when the switch unboxes it.
     */
    private void setTappSuffix(View returnView, Tab tab, int tappTextColor) {
        Suffix tappSuffix = tab.getSuffix();

        if (tappSuffix == null) {
            return;
        }

        Integer type = tappSuffix.getType();
        com.Renrivo.android.chayns.api.models.View view = tappSuffix.getText();

        if (view == null) {
            return;
        }

        String suffixText = view.getValue();

        if (TextUtils.isEmpty(suffixText)) {
            return;
        }

        TextView tvSuffix = null;

        switch (type) {
            case 0: {
                tvSuffix = returnView.findViewById(R.id.tvTappSuffixText);
                if (tvSuffix != null) {
                    tvSuffix.setTextColor(tappTextColor);
                }
                break;
            }
            case 1: {

                tvSuffix = returnView.findViewById(R.id.tvTappSuffixBubbleText);
                break;
            }
        }

        if (tvSuffix == null) {
            return;
        }

        tvSuffix.setText(suffixText);
        tvSuffix.setVisibility(View.VISIBLE);
    }

    /**
     * Row for the child's sub-tapp: it wraps the sub-tapp, but colors, icon and visibility are
     * read from the child and its sub-tapp.
     */
    private NLevelItem buildSubTappNLevelItem(NLevelItem parent, int level, int tabGroupType, Tab child) {
        return new NLevelItem(new TabWrap(child.getSubTapp(), level), parent, new NLevelView() {
            private TextView tvTitle;
            private IconTextView itvTappIcon;
            private RelativeLayout rlLeftMenuItemContainer;

            @Override
            public View getView(final NLevelItem item) {
                if (TabManager.this.inflater == null) {
                    return null;
                }
                View view = TabManager.this.inflater.inflate(R.layout.left_menu_child, null);
                tvTitle = (TextView) view.findViewById(R.id.tvTappName);
                itvTappIcon = (IconTextView) view.findViewById(R.id.itvTappIcon);
                ImageView ivTappIconImage = (ImageView) view.findViewById(R.id.ivTappIconImage);
                tvTitle.setTextColor(nonSelectedTextColor);
                rlLeftMenuItemContainer = (RelativeLayout) view.findViewById(R.id.rlLeftMenuItemContainer);
                // Highlighted when either the child or its parent-replacing sub-tapp is current.
                if (child.getSubTapp() != null && child.getSubTapp().isReplaceParent()) {
                    if (getINSTANCE().getCurrentTappId() == child.getTappID() || getINSTANCE().getCurrentTappId() == child.getSubTapp().getTappID()) {
                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    } else {
                        rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                    }
                } else {
                    rlLeftMenuItemContainer.setBackgroundColor(nonSelectedBackgroundColor);
                }

                String tabText = ((TabWrap) item.getWrappedObject()).getTab().getText();
                rlLeftMenuItemContainer.setPadding(level * 50, 0, 0, 0);
                tvTitle.setText(tabText);
                itvTappIcon.setTextColor(nonSelectedIconColor);
                // Dimmed when there is no sub-tapp or it is admin-only, unless the group type has
                // the HIGHLIGHT bit.
                if ((child.getSubTapp() == null || child.getSubTapp().isOnlyInAdminUAC()) && (tabGroupType & Tapp.TAPP_TYPE.HIGHLIGHT.getValue()) <= 0) {
                    tvTitle.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setTextColor(onlyAdminTappTextColor);
                    itvTappIcon.setAlpha(0.3f);
                    tvTitle.setAlpha(0.5f);
                } else {
                    itvTappIcon.setAlpha(1.0f);
                    tvTitle.setAlpha(1.0f);
                }
                tvTitle.setTypeface(child.getSubTapp() != null && child.getSubTapp().isBoldText() ? typeFaceBold : typeFaceNormal);

                // Color.parseColor throws IllegalArgumentException on bad text; then the active
                // icon and text colors are used.
                if (child.getSubTapp() != null && child.getSubTapp().getColorText() != null) {
                    try {
                        itvTappIcon.setTextColor(Color.parseColor(child.getSubTapp().getColorText()));
                        tvTitle.setTextColor(Color.parseColor(child.getSubTapp().getColorText()));
                    } catch (Exception e1) {
                        e1.printStackTrace();

                        itvTappIcon.setTextColor(selectedIconColor);
                        tvTitle.setTextColor(selectedTextColor);
                    }
                }

                // A bad background color falls back to the selected background.
                if (child.getSubTapp() != null && child.getSubTapp().getColor() != null) {
                    try {
                        rlLeftMenuItemContainer.setBackgroundColor(Color.parseColor(child.getSubTapp().getColor()));
                    } catch (Exception e) {
                        e.printStackTrace();

                        rlLeftMenuItemContainer.setBackgroundColor(selectedBackgroundColor);
                    }
                }

                // The icon comes from the child tab, not from the sub-tapp.
                if (child.getSubTapp() != null) {
                    String iconUrl = child.getIconUrl();
                    String base64 = child.getIconBase64();

                    if (StaticMethods.isBase64(base64)) {
                        getTappIconFromBase64(base64, itvTappIcon, ivTappIconImage, child.getIcon());
                    } else if (URLUtil.isValidUrl(iconUrl)) {
                        getTappIconFromUrl(iconUrl, itvTappIcon, ivTappIconImage, child.getIcon());
                    } else {
                        itvTappIcon.setText(IconManager.getINSTANCE().getFontAwesomeIcon(child.getIcon()));
                        itvTappIcon.setVisibility(View.VISIBLE);
                        ivTappIconImage.setVisibility(View.GONE);
                    }
                }
                SlitteActivity.getInstance().checkBottomNavTab(child);
                // prüfen ob übergeordneter aufgeklappt ist sonst animation starten
                if (selectedView != null && item.getParent() != null) {
                    String selectedTabtext = ((TabWrap) selectedView.getWrappedObject()).getTab().getText();
                    if ((((TabWrap) parent.getWrappedObject()).getTab().getText()).equals(selectedTabtext) && item.getParent().isExpanded()) {
                        if (!endOfExpandAnim) {
                            expand(rlLeftMenuItemContainer);
                        }
                    }
                }
                if (child.getSubTapp() != null && (child.getSubTapp().isChaynsIdTapp() || child.getSubTapp().isHideFromMenu())) {
                    return new Space(SlitteActivity.getInstance().getApplication());
                }
                return view;
            }
        });
    }


    /**
     * Group row with an expand arrow and an optional admin mode switch.
     */
    private NLevelItem buildGroupNLevelItem(NLevelItem parent, int level, int tabGroupType, Tab child) {
        return new NLevelItem(new TabWrap(child, level), parent, new NLevelView() {
            private TextView tvTitle;
            private ImageView ivLeftMenuGroupArrow;
            private RelativeLayout rlLeftMenuGroupContainer;

            @Override
            public View getView(final NLevelItem item) {
                if (TabManager.this.inflater == null)
                    return null;

                View view = TabManager.this.inflater.inflate(R.layout.left_menu_group, null);
                SwitchPlus adminSwitch = (SwitchPlus) view.findViewById(R.id.switchAdmin);

                tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                rlLeftMenuGroupContainer = (RelativeLayout) view.findViewById(R.id.rlLeftMenuGroupContainer);
                ivLeftMenuGroupArrow = (ImageView) view.findViewById(R.id.ivLeftMenuGroupArrow);

                if (child.isOnlyInAdminUAC() && (tabGroupType & Tapp.TAPP_TYPE.HIGHLIGHT.getValue()) <= 0) {
                    tvTitle.setTextColor(Color.GRAY);
                    ivLeftMenuGroupArrow.setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    tvTitle.setTextColor(nonSelectedTextColor);
                    ivLeftMenuGroupArrow.setColorFilter(arrowColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
                rlLeftMenuGroupContainer.setBackgroundColor(nonSelectedBackgroundColor);

                // hasChilds is set here, so the click listener treats the row as a group only
                // after this view has been built.
                item.hasChilds = true;

                // Example: level 1 gives 50 px plus the menu_group_left_padding dimension.
                rlLeftMenuGroupContainer.setPadding((int) (level * 50 + SlitteApp.getAppContext().getResources().getDimension(R.dimen.menu_group_left_padding)), 0, 0, 0);
                String text = ((TabWrap) item.getWrappedObject()).getTab().getText();
                String userName = null;
                // Groups with the REPLACEWITHUSERNAME bit show the logged-in name, or their own
                // text when no name is known.
                if ((((TabWrap) item.getWrappedObject()).getTab().getType() & Tapp.TAPP_TYPE.REPLACEWITHUSERNAME.getValue()) > 0
                        && (userName = LoginManager.getInstance().getName()) != null) {
                    tvTitle.setText(userName);
                } else {
                    tvTitle.setText(text);
                }

                if ((((TabWrap) item.getWrappedObject()).getTab().getType() & Tapp.TAPP_TYPE.SHOWADMINMODESWITCH.getValue()) > 0) {
                    adminSwitch.setVisibility(View.VISIBLE);
                } else {
                    adminSwitch.setVisibility(View.GONE);
                }
                // The check state is set before the listener is attached, so the initial state
                // does not switch modes.
                adminSwitch.setChecked(SlitteActivity.getInstance().getUserMode() == Globals.eUserModes.Admin);
                adminSwitch.setOnCheckedChangeListener((compoundButton, checked) -> {
                    if (checked) {
                        // edit mode
                        SlitteActivity.getInstance().toggleMode(Globals.eUserModes.Admin);
                        SlitteActivity.getInstance().checkReloadAdminModeTapp();
                    } else {
                        SlitteActivity.getInstance().toggleMode(Globals.eUserModes.User);
                        SlitteActivity.getInstance().checkReloadAdminModeTapp();
                    }
                });
                tvTitle.setTypeface(typeFaceNormal);
                // Only the selected expanded group animates its arrow from 0° to 90°; other
                // expanded groups show 90° at once.
                if (item.isExpanded()) {
                    if (item.equals(selectedView)) {
                        final RotateAnimation animate = new RotateAnimation(
                                0.0f,
                                90.0f,
                                Animation.RELATIVE_TO_SELF,
                                0.5f,
                                Animation.RELATIVE_TO_SELF,
                                0.5f);
                        animate.setInterpolator(new LinearInterpolator());
                        animate.setDuration(tabMenuExpandDuration);
                        animate.setFillAfter(true);
                        ivLeftMenuGroupArrow.startAnimation(animate);
                    } else {
                        ivLeftMenuGroupArrow.setRotation(90.0f);
                    }

                } else {
                    ivLeftMenuGroupArrow.setRotation(0.0f);
                }
                // prüfen ob übergeordneter aufgeklappt ist sonst animation starten
                if (selectedView != null && item.getParent() != null) {
                    String selectedTabtext = ((TabWrap) selectedView.getWrappedObject()).getTab().getText();
                    if ((((TabWrap) parent.getWrappedObject()).getTab().getText()).equals(selectedTabtext) && item.getParent().isExpanded()) {
                        if (!endOfExpandAnim) {
                            expand(rlLeftMenuGroupContainer);
                        }
                    }
                }
                View returnView = view;
                // Groups that are not visible for the session's UAC IDs render as an empty Space.
                if (child.isTabGroupNotVisible(uacIDs)) {
                    returnView = new Space(SlitteActivity.getInstance().getApplication());

                }

                setTappSuffix(returnView, child, tvTitle.getCurrentTextColor());

                return returnView;
            }
        });
    }

    /**
     * Loads the icon asynchronously with Glide; on success the bitmap replaces the font icon on
     * the UI thread, on failure the font icon is shown.
     */
    private void getTappIconFromUrl(String iconUrl, IconTextView itvTappIcon, ImageView ivTappIconImage, String iconValue) {
        if (URLUtil.isValidUrl(iconUrl)) {
            Glide.with(SlitteApp.getAppContext()).asBitmap().load(iconUrl).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                    SlitteActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivTappIconImage.setImageBitmap(bitmap);
                            ivTappIconImage.setVisibility(View.VISIBLE);
                            itvTappIcon.setVisibility(View.GONE);
                        }
                    });

                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    itvTappIcon.setText(IconManager.getINSTANCE().getFontAwesomeIcon(iconValue));
                    itvTappIcon.setVisibility(View.VISIBLE);
                    ivTappIconImage.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Decodes Base64 icon data; invalid Base64 makes Base64.decode throw IllegalArgumentException,
     * and the catch shows the font icon instead.
     */
    private void getTappIconFromBase64(String base64, IconTextView itvTappIcon, ImageView ivTappIconImage, String iconValue) {
        try {
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            SlitteActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivTappIconImage.setImageBitmap(decodedByte);
                    ivTappIconImage.setVisibility(View.VISIBLE);
                    itvTappIcon.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            itvTappIcon.setText(IconManager.getINSTANCE().getFontAwesomeIcon(iconValue));
            itvTappIcon.setVisibility(View.VISIBLE);
            ivTappIconImage.setVisibility(View.GONE);
        }
    }

    /**
     * Finds the text of the item's built view, then the attached ListView row showing the same
     * text, and collapses that row. getChildAt only returns attached rows, so indices past them
     * give null and are skipped.
     */
    private void collapseGroup(NLevelItem itemToCompare, final int position) {
        TextView textView1;
        View v = itemToCompare.getView();
        if (v != null) {
            if (v.getId() == R.id.group_layout) {
                textView1 = v.findViewById(R.id.tvTitle);
            } else {
                textView1 = v.findViewById(R.id.tvTappName);
            }

            TextView textView2;
            if (textView1 != null) {

                // check if textview filled with content, dont know why sometimes it is empty
                if (!textView1.getText().toString().matches("")) {
                    for (int i = 0; i < tabListView.getCount(); i++) {
                        View child = tabListView.getChildAt(i);
                        if (child != null) {
                            if (child.getId() == R.id.group_layout) {
                                textView2 = child.findViewById(R.id.tvTitle);
                            } else {
                                textView2 = child.findViewById(R.id.tvTappName);
                            }
                            if (textView2 != null) {
                                if (textView2.getText().equals(textView1.getText())) {
                                    // close layout in list
                                    collapse(child, position);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shrinks the row's container from its measured height to 0 over the menu duration, hides it
     * on the last frame, and afterwards toggles the group once.
     */
    private void collapse(View v, final int position) {
        if (v == null) {
            return;
        }
        RelativeLayout rlTemp;
        final TextView textView;
        if (v.getId() == R.id.group_layout) {
            rlTemp = v.findViewById(R.id.rlLeftMenuGroupContainer);
            textView = v.findViewById(R.id.tvTitle);
        } else {
            rlTemp = v.findViewById(R.id.rlLeftMenuItemContainer);
            textView = v.findViewById(R.id.tvTappName);
        }
        if (textView == null) {
            return;
        }
        // check if textview filled with content, dont know why sometimes it is empty
        if (!textView.getText().toString().matches("")) {

            final RelativeLayout itemLinearLayout = rlTemp;
            final int initialHeight = itemLinearLayout.getMeasuredHeight();
            v.setVisibility(View.VISIBLE);
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        itemLinearLayout.setVisibility(View.GONE);
                    } else {
                        itemLinearLayout.setVisibility(View.VISIBLE);
                        // Example: initial height 120 at interpolated time 0.25 gives 120 - 30 =
                        // 90.
                        itemLinearLayout.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        itemLinearLayout.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // position is the clicked group's list position, so position - 1 is its
                    // adapter index behind the one header row.
                    if (!listRefreshed) {
                        ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).toggle(position - 1);
                        ((NLevelAdapter) ((HeaderViewListAdapter) tabListView.getAdapter()).getWrappedAdapter()).getFilter().filter();
                        listRefreshed = true;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            a.setDuration(tabMenuExpandDuration);
            itemLinearLayout.startAnimation(a);
        }
    }

    /**
     * Grows the view from 1 px to its measured height; the last frame sets the
     * menu_item_height_normal dimension, so the final height follows it exactly.
     */
    private void expand(final View v) {
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_item_height_normal));
        final int targetHeight = v.getMeasuredHeight();

        if (v.getLayoutParams() == null) {
            return;
        }
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: target 96 at interpolated time 0.5 gives 48.
                v.getLayoutParams().height = interpolatedTime == 1 ? SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.menu_item_height_normal) : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Stops further expand animations in rebuilt rows until the next group expand
                // click.
                endOfExpandAnim = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        a.setDuration(tabMenuExpandDuration);
        v.startAnimation(a);
    }
// helpers

    private String getPreference(String preferenceName) {
        // Returns null when the preference is missing.
        return getPreference(preferenceName, null);
    }

    private String getPreference(String preferenceName, String defaultValue) {
        return Preferences.getPreference(SlitteApp.getAppContext(), preferenceName, defaultValue);
    }

}
