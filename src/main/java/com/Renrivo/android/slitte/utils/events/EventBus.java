package com.Renrivo.android.slitte.utils.events;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's Otto buses: the main one for app events and one for notifications. Events are posted from worker
 * threads too, so neither bus is bound to the main thread.
 */
public final class EventBus {

    /**
     * With ThreadEnforcer.ANY, Otto delivers synchronously on the posting thread, so subscribers
     * must not assume they run on the main thread.
     */
    private static Bus INSTANCE = new Bus(ThreadEnforcer.ANY, "main");
    /**
     * A separate bus, so notification subscribers never see app events and app subscribers never
     * see notifications.
     */
    private static Bus NOTIFICATION_INSTANCE = new Bus(ThreadEnforcer.ANY, "notification");

    private EventBus() {
    }

    public static Bus getInstance() {
        return INSTANCE;
    }

    public static Bus getNotificationInstance() {
        return NOTIFICATION_INSTANCE;
    }
}
