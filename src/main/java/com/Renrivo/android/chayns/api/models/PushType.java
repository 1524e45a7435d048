/*
 * Gson model of a push type: its numeric id, its name and a summary text.
 */
package com.Renrivo.android.chayns.api.models;

public class PushType {
    private int id;

    private String name;

    private String summary;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }
}
