package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.Renrivo.android.chayns.calls.data.Tapp;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A tapp that a page created at run time (chayns call CREATE_OR_UPDATE_SUBTAPP). It belongs to parent tapps,
 * may replace them in the menu, or, made outside the main activity, stands on its own.
 * The SubTappManager stores it with Gson.
 */
public class SubTapp extends Tab {

    private ArrayList<Integer> m_parentTappIDs = new ArrayList<>();
    private boolean m_independent;
    private boolean m_replaceParent;
    private boolean m_boldText;
    private String m_color;
    private String m_colorText;

    /**
     * Gson uses this constructor, so m_parentTappIDs starts as an empty list when the stored JSON
     * has no such key.
     */
    private SubTapp() {
        // for Gson
    }

    /**
     * Starts with no parent and not independent. checkTapp fails until one of them is set.
     */
    public SubTapp(Tapp tapp) {
        setTappID(tapp.getTappID());
        setText(tapp.getName());
        setUrl(tapp.getUrl());
        setIcon(tapp.getIcon());
        m_replaceParent = tapp.isReplaceParent();
        m_boldText = tapp.isBoldText();
        m_color = tapp.getColor();
        m_colorText = tapp.getColorText();
    }

    public boolean isIndependent() {
        return m_independent;
    }

    public void setIndependent(boolean independent) {
        m_independent = independent;
    }

    /**
     * Returns the live list. Changes to it change this sub-tapp.
     */
    public ArrayList<Integer> getParentTappID() {
        return m_parentTappIDs;
    }

    /**
     * Replaces all earlier parents with just this one.
     */
    public void setParentTappID(int parentTappID) {
        m_parentTappIDs = new ArrayList<>();
        m_parentTappIDs.add(parentTappID);
    }

    public boolean isMySubTapp(int parentTappID) {
        // Guards a list that Gson may have set to null from stored JSON.
        return m_parentTappIDs != null && m_parentTappIDs.contains(parentTappID);
    }

    public boolean isReplaceParent() {
        return m_replaceParent;
    }

    public boolean isBoldText() {
        return m_boldText;
    }

    public String getColor() {
        return m_color;
    }

    public String getColorText() {
        return m_colorText;
    }

    @Override
    public boolean isSubTapp() {
        return true;
    }

    /**
     * Whether the stored sub-tapp can still be shown: it needs an id and a URL, and a parent unless it stands on
     * its own. (Its name is set by the SubTappManager, overrideName or not.)
     */
    public boolean checkTapp(boolean overrideName) {
        // A tapp ID of 0 counts as missing.
        return getTappID() != 0 && !TextUtils.isEmpty(getUrl())
                && (m_independent || (m_parentTappIDs != null && !m_parentTappIDs.isEmpty()));
    }

    public static final Creator<SubTapp> CREATOR = new Creator<SubTapp>() {
        @Override
        public SubTapp createFromParcel(Parcel source) {
            // Reads the Gson string that Tab.writeToParcel wrote. A SubTapp parcel has to be read
            // with this CREATOR, since Tab.CREATOR would give back a plain Tab without the
            // sub-tapp fields.
            return new Gson().fromJson(source.readString(), SubTapp.class);
        }

        @Override
        public SubTapp[] newArray(int size) {
            return new SubTapp[size];
        }
    };
}
