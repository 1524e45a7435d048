/*
 * Read-only holder of a user's UAC groups, push settings, image and language; with no setters,
 * each getter returns whatever code outside stored, or null if it stored nothing.
 */
package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;
import java.util.List;

public class User {
    private ArrayList<UACGroup> uacGroups;
    private List<PushSetting> pushSettings;
    private Image image;
    private String language;

    public ArrayList<UACGroup> getUacGroups() {
        return uacGroups;
    }


    public Image getImage() {
        return image;
    }

    public List<PushSetting> getPushSettings() {
        return pushSettings;
    }

    public String getLanguage() {
        return language;
    }
}
