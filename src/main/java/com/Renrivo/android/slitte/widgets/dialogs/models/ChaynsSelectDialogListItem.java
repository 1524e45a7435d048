/*
 * A select-dialog entry that keeps its own copies of the two JSON objects set on it. Each
 * overridden setter first passes the object to the superclass setter and then stores it in a
 * field, and the getters return those fields, so they give back the last value set through this
 * class.
 */
package com.Renrivo.android.slitte.widgets.dialogs.models;

import com.Renrivo.android.chayns.calls.data.SelectDialogListItem;
import com.google.gson.JsonObject;

/**
 * An entry of the app's select dialog; keeps the JSON objects (e.g. a facebook friend) it stands for.
 */
public class ChaynsSelectDialogListItem extends SelectDialogListItem {

    private JsonObject m_fbJSONObject;
    private JsonObject m_jsonObject;

    public ChaynsSelectDialogListItem(String iconURL, String iconColor, Object key, String value, boolean selected) {
        super(iconURL, iconColor, key, value, selected);
    }

    public JsonObject getFBJSONObject() {
        return m_fbJSONObject;
    }

    @Override
    public void setFBJSONObject(JsonObject fbJSONObject) {
        super.setFBJSONObject(fbJSONObject);
        m_fbJSONObject = fbJSONObject;
    }

    public JsonObject getJSONObject() {
        return m_jsonObject;
    }

    @Override
    public void setJSONObject(JsonObject jsonObject) {
        super.setJSONObject(jsonObject);
        m_jsonObject = jsonObject;
    }
}
