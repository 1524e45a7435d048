package com.Renrivo.android.slitte.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A site found by the site search API (the fields its select asks for that the app reads).
 */
public class SiteSearchResult {

    /**
     * The API's keys are capitalised, so each read field names its key.
     */
    @SerializedName("LocationId")
    private int locationId;
    @SerializedName("LocationName")
    private String locationName;
    @SerializedName("SiteId")
    private String siteId;
    @SerializedName("IsFavourite")
    private boolean isFavourite;
    private String icon;

    public int getLocationId() {
        return locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getSiteId() {
        return siteId;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
