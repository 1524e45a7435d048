/*
 * One button of a push category, as parsed by Gson: its id, its title and the activeMode flag.
 */
package com.Renrivo.android.chayns.api.models;

public class PushCategoryButton {
    private int id;

    private String title;

    private boolean activeMode;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActiveMode() {
        return activeMode;
    }
}
