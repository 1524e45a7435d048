package com.Renrivo.android.chayns.calls.data.push;

/**
 * The "aps" part of a push payload: alert text, badge count (-1 = none), category and sound.
 */
public class JsonPushAPSModel {

    private String alert;
    /**
     * -1 means the payload had no badge, so 0 remains a real count.
     */
    private int badge = -1;
    private String category;
    private String sound;

    public String getAlert() {
        return alert;
    }

    public int getBadge() {
        return badge;
    }

    public String getCategory() {
        return category;
    }

    public String getSound() {
        return sound;
    }
}
