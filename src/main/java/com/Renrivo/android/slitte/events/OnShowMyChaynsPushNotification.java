/*
 * Carries a site id string, fixed at construction, identifying the site concerned.
 */
package com.Renrivo.android.slitte.events;

public class OnShowMyChaynsPushNotification {
    private final String m_siteId;

    public OnShowMyChaynsPushNotification(String siteId) {
        m_siteId = siteId;
    }

    public String getSiteId() {
        return m_siteId;
    }
}
