package com.Renrivo.android.chayns.api.models;

/** Whether the user gets the pushes of a site in myChayns. */
public class MyChaynsPushContents {
    private String siteId;

    /**
     * Only siteId and enabled have setters; locationId is only ever read from the server's answer.
     */
    private int locationId;

    private boolean enabled;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int getLocationId() {
        return locationId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
