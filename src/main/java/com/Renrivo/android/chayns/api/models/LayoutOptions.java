/*
 * Layout options parsed by Gson; viewMode is null when the JSON omits it or names neither NORMAL
 * nor EXCLUSIVE.
 */
package com.Renrivo.android.chayns.api.models;

public class LayoutOptions {
    private ViewModes viewMode;

    public ViewModes getViewMode() {
        return viewMode;
    }

    public enum ViewModes {
        NORMAL, EXCLUSIVE
    }
}
