/*
 * Sends the launcher badge broadcast with the count, the package and the launch activity's class;
 * clearBadge is setBadge with zero.
 */
package com.Renrivo.android.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * The count on the app's launcher icon, for launchers that take the badge broadcast.
 */
public final class BadgeUtils {

    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private BadgeUtils() {
    }

    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName launcher = launch != null ? launch.getComponent() : null;
        // No launch intent or component means no launcher class to name, so nothing is sent.
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
        // Negative counts are clamped, e.g. -3 is sent as 0, the same as clearBadge.
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }
}
