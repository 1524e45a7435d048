package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told when the user dismisses a push notification: one notification (with INTENT_EXTRA_NOTIFICATION_ID) or the
 * summary of all of them (without it).
 */
public class ClearNotificationCounterBroadcastReceiver extends BroadcastReceiver {

    public static final String INTENT_EXTRA_NOTIFICATION_ID = "INTENT_EXTRA_NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // With the extra, one notification was dismissed; without it, or with a null intent, the
        // whole counter is reset.
        if (intent != null && intent.hasExtra(INTENT_EXTRA_NOTIFICATION_ID)) {
            C2DMMessageManager.getInstance().removeNotificationCounter();
        } else {
            C2DMMessageManager.getInstance().clearNotificationCounter();
        }
    }
}
