/*
 * Holds one select-dialog entry. The constructor fixes icon URL, icon colour, key, display value
 * and selected flag, which the getters expose; two JsonObject fields can be attached later through
 * setters.
 */
package com.Renrivo.android.chayns.calls.data;

import com.google.gson.JsonObject;

/**
 * An entry of a select dialog (ShowSelectDialogCall, ShowFBFriendsSelectDialogCall): given by the page and returned
 * as part of the selection.
 */
public class SelectDialogListItem {

    private String iconURL;
    private String iconColor;
    /**
     * Typed Object, so callers of getKey must check the actual type before using it.
     */
    private Object key;
    private String value;
    private boolean selected;
    /**
     * Neither JsonObject has a getter in this class; both can only be set, through setFBJSONObject
     * and setJSONObject.
     */
    private JsonObject fbJSONObject;
    private JsonObject jsonObject;

    public SelectDialogListItem(String iconURL, String iconColor, Object key, String value, boolean selected) {
        this.iconURL = iconURL;
        this.iconColor = iconColor;
        this.key = key;
        this.value = value;
        this.selected = selected;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getIconColor() {
        return iconColor;
    }

    public Object getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setFBJSONObject(JsonObject fbJSONObject) {
        this.fbJSONObject = fbJSONObject;
    }

    public void setJSONObject(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
