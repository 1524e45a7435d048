/*
 * Read-only description of a sub-tapp, with getters for its ID, name, URL, icon, colours and two
 * flags.
 */
package com.Renrivo.android.chayns.calls.data;

/**
 * A sub-tapp as a page describes it (CREATE_OR_UPDATE_SUBTAPP, UiActionFactory.createOrUpdateSubTapp).
 */
public class Tapp {

    /**
     * No constructor or setter assigns these fields, so any field not filled from outside keeps
     * its Java default: tappID 0, booleans false, strings null.
     */
    private int tappID;
    private String name;
    private String url;
    private String icon;
    private String color;
    private String colorText;
    private boolean boldText;
    private boolean replaceParent;

    public int getTappID() {
        return tappID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getColorText() {
        return colorText;
    }

    public boolean isBoldText() {
        return boldText;
    }

    public boolean isReplaceParent() {
        return replaceParent;
    }
}
