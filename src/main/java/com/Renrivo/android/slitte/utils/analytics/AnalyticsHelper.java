package com.Renrivo.android.slitte.utils.analytics;

import java.util.ArrayList;

/**
 * Google Analytics settings of the app: whether tracking is on and the site's tracking ids.
 * Google Analytics itself is not served to run here (shared/BUILD-RECIPE.md), so nothing is sent.
 */
public final class AnalyticsHelper {

    private static boolean s_enableAnalytics;
    private static final ArrayList<String> s_trackingIds = new ArrayList<>();

    private AnalyticsHelper() {
    }

    public static void setEnableAnalytics(boolean enable) {
        // Only stored here. Nothing in this class reads it back.
        s_enableAnalytics = enable;
    }

    public static void setTrackingIds(ArrayList<String> trackingIds) {
        // Copied rather than kept, so later changes to the caller's list have no effect. Passing
        // null leaves no ids.
        s_trackingIds.clear();
        if (trackingIds != null) {
            s_trackingIds.addAll(trackingIds);
        }
    }
}
