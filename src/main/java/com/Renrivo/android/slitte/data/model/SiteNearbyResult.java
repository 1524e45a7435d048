/*
 * Holds one nearby site. Only icon has a setter; id, name and siteId are never set by code here
 * and keep 0 or null unless filled reflectively.
 */
package com.Renrivo.android.slitte.data.model;

/**
 * A site of the nearby API's "locations" list.
 */
public class SiteNearbyResult {

    private int id;
    private String name;
    private String siteId;
    private String icon;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
