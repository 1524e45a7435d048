/*
 * Both public constructors feed one private constructor, so a row has the same shape whether it
 * came from the search or from nearby. Only the favourite flag can change after construction.
 * equals and hashCode use the site id alone, so the same site found both ways counts as one row in
 * sets and in list lookups.
 */
package com.Renrivo.android.slitte.data.model;

import android.graphics.drawable.Drawable;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.Objects;

/**
 * A row of the site search list: a site found by the search or nearby, and whether it is a favourite.
 * Two rows are equal when they show the same site.
 */
public class SiteSearchCheckBox {

    private final String m_title;
    private final String m_siteID;
    private final int m_locationID;
    private final String m_siteIcon;
    private boolean m_favourite;

    public SiteSearchCheckBox(SiteSearchResult result) {
        this(result.getLocationName(), result.getSiteId(), result.getLocationId(), result.getIcon(), result.isFavourite());
    }

    public SiteSearchCheckBox(SiteNearbyResult result) {
        // Nearby results carry no favourite flag, so the row always starts unchecked. The nearby
        // id fills the location id.
        this(result.getName(), result.getSiteId(), result.getId(), result.getIcon(), false);
    }

    private SiteSearchCheckBox(String title, String siteID, int locationID, String siteIcon, boolean favourite) {
        m_title = title;
        m_siteID = siteID;
        m_locationID = locationID;
        m_siteIcon = siteIcon;
        m_favourite = favourite;
    }

    public String getTitle() {
        return m_title;
    }

    /**
     * The subtitle is the site id itself.
     */
    public String getSubtitle() {
        return m_siteID;
    }

    public String getSiteID() {
        return m_siteID;
    }

    public int getLocationID() {
        return m_locationID;
    }

    public String getSiteIcon() {
        return m_siteIcon;
    }

    public boolean isFavourite() {
        return m_favourite;
    }

    public void setFavourite(boolean favourite) {
        m_favourite = favourite;
    }

    public Drawable getDrawable() {
        // Looks the drawable up again on every call, so the icon always follows the current
        // favourite flag.
        return SlitteApp.getAppContext().getResources().getDrawable(m_favourite ? R.drawable.checkbox_checked : R.drawable.checkbox_normal);
    }

    @Override
    public boolean equals(Object o) {
        // Title, location and favourite are ignored. For example, a search row marked favourite
        // and a nearby row for the same site are equal. Two rows whose site ids are both null are
        // also equal, because Objects.equals treats two nulls as equal.
        return o instanceof SiteSearchCheckBox && Objects.equals(m_siteID, ((SiteSearchCheckBox) o).m_siteID);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null site id hashes to 0.
        return Objects.hashCode(m_siteID);
    }
}
