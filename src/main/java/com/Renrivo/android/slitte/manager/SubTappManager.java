/*
 * Keeps the list of SubTapp objects as one Gson JSON string in preferences under PREF_SUB_TAPPS,
 * behind a lazily created singleton. Nothing is cached in memory: every read parses the stored
 * string again, and every change reads the whole list, edits it, writes it back and posts
 * OnSubTappChanged with the new list. Entries are matched by getTappID.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.SubTapp;
import com.Renrivo.android.slitte.events.OnSubTappChanged;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SubTappManager {

    public static String PREF_SUB_TAPPS = "PREF_SUB_TAPPS";
    private static SubTappManager INSTANCE;
    private Gson m_gson;

    private SubTappManager() {
        m_gson = new Gson();
    }

    public static SubTappManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new SubTappManager();
        }
        return INSTANCE;
    }

    /**
     * Works as an upsert: the first entry with the same id is replaced in place, keeping its
     * position, otherwise the tapp is appended. A null argument returns without saving or posting.
     */
    public void addSubTapp(SubTapp tapp) {
        if (tapp == null) return;
        ArrayList<SubTapp> subTapps = getSubTapps();
        boolean found = false;
        for (int i = 0; i < subTapps.size(); i++) {
            if (subTapps.get(i).getTappID() == tapp.getTappID()) {
                subTapps.set(i, tapp);
                found = true;
                break;
            }
        }
        if (!found)
            subTapps.add(tapp);
        saveSubTapps(subTapps);
        EventBus.getInstance().post(new OnSubTappChanged(subTapps));
    }

    public SubTapp getSubTapp(int tappid) {
        ArrayList<SubTapp> subTapps = getSubTapps();
        for (int i = 0; i < subTapps.size(); i++) {
            if (subTapps.get(i).getTappID() == tappid)
                return subTapps.get(i);
        }
        return null;
    }

    /**
     * Removes only the first entry with a matching id; when none matches, nothing is saved and no
     * event is posted.
     */
    public void removeSubTapp(int id) {
        ArrayList<SubTapp> subTapps = getSubTapps();
        boolean changed = false;
        for (int i = 0; i < subTapps.size(); i++) {
            if (subTapps.get(i).getTappID() == id) {
                subTapps.remove(i);
                changed = true;
                break;
            }
        }
        if (changed) {
            saveSubTapps(subTapps);
            EventBus.getInstance().post(new OnSubTappChanged(subTapps));
        }
    }

    public void checkSubTapps() {
        checkSubTapps(false);
    }

    public void checkSubTapps(boolean overrideName) {
        ArrayList<SubTapp> subTapps = getSubTapps();
        // Failing entries are collected first and removed afterwards, so removal does not shift
        // the indexes of the loop that is still checking.
        ArrayList<SubTapp> removeTapps = new ArrayList<>();
        for (int i = 0; i < subTapps.size(); i++) {
            if (!subTapps.get(i).checkTapp(overrideName))
                removeTapps.add(subTapps.get(i));
        }
        if (removeTapps.size() > 0) {
            for (int i = 0; i < removeTapps.size(); i++) {
                subTapps.remove(removeTapps.get(i));
            }
            saveSubTapps(subTapps);
            EventBus.getInstance().post(new OnSubTappChanged(subTapps));
        }
    }


    /**
     * Returns an empty list when nothing is stored, and returns null if Gson parses the stored
     * text to null. Each entry is renamed to "SubTapp" plus its id, e.g. id 42 becomes
     * "SubTapp42", when overrideName is true or the entry is not isReplaceParent. Callers that
     * save this list, as the add, remove and check methods do, persist those names.
     */
    public ArrayList<SubTapp> getSubTapps(boolean overrideName) {
        ArrayList<SubTapp> subTapps = new ArrayList<>();
        String temp = Preferences.getPreference(SlitteApp.getAppContext(), PREF_SUB_TAPPS, null);
        if (temp != null) {
            Type type = new TypeToken<ArrayList<SubTapp>>() {
            }.getType();
            subTapps = m_gson.fromJson(temp, type);
            if (subTapps != null) {
                for (int i = 0; i < subTapps.size(); i++) {
                    if (overrideName || !subTapps.get(i).isReplaceParent())
                        subTapps.get(i).setName("SubTapp" + subTapps.get(i).getTappID());
                }
            }
        }
        return subTapps;
    }

    public ArrayList<SubTapp> getSubTapps() {
        // With true, every entry is renamed.
        return getSubTapps(true);
    }


    /**
     * A non-null list is stored as its JSON text; a null list passes a null value for the key.
     */
    private void saveSubTapps(ArrayList<SubTapp> subTapps) {
        String value = null;
        if (subTapps != null) {
            value = m_gson.toJson(subTapps);
            Preferences.setPreference(SlitteApp.getAppContext(), PREF_SUB_TAPPS, value);
        } else {
            Preferences.setPreference(SlitteApp.getAppContext(), PREF_SUB_TAPPS, value);
        }
    }
}
