/*
 * Gson model of a UAC group, holding only its numeric id.
 */
package com.Renrivo.android.chayns.api.models;

public class UACGroup {
    private int id;

    public int getId() {
        return id;
    }
}
