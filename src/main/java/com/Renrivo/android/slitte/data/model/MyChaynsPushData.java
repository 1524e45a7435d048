package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.MyChaynsPushContents;

/**
 * The push subscription of one site ({@link MyChaynsPushContents} of the chayns API) with what the app shows
 * of the site: its name and colours, which the MyChaynsPushManager sets.
 */
public class MyChaynsPushData {

    private final MyChaynsPushContents myChaynsPushContents;
    private String name;
    private String color;
    private int colorMode;

    /**
     * Name and colours stay null and 0 until setSite is called. Contents must not be null, since
     * the site ID and enabled state read through to it.
     */
    public MyChaynsPushData(MyChaynsPushContents myChaynsPushContents) {
        this.myChaynsPushContents = myChaynsPushContents;
    }

    public MyChaynsPushContents getMyChaynsPushContents() {
        return myChaynsPushContents;
    }

    public String getSiteId() {
        return myChaynsPushContents.getSiteId();
    }

    public boolean getEnabled() {
        // This is the subscription's own state, not the state of a MyChaynsPushCheckBox toggled
        // from it.
        return myChaynsPushContents.isEnabled();
    }

    public String getName() {
        return name;
    }

    /** the site's colour, hex without "#" */
    public String getColor() {
        return color;
    }

    public int getColorMode() {
        return colorMode;
    }

    public void setSite(String name, String color, int colorMode) {
        this.name = name;
        this.color = color;
        this.colorMode = colorMode;
    }

    /** the site's icon, from the same icon service as the site search */
    public String getIconUrl() {
        // A null site ID gives ".../l/null?size=60".
        return "https://icons.example/l/" + getSiteId() + "?size=60";
    }
}
