package com.Renrivo.android.chayns.api.models;

/** A shown value of a suffix (its icon or text). */
public class View {
    private String value;

    public String getValue() {
        return value;
    }
}
