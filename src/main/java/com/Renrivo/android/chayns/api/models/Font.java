/*
 * Gson model of a font, identified only by its numeric id.
 */
package com.Renrivo.android.chayns.api.models;

public class Font {
    private int id;

    public int getId() {
        return id;
    }
}
