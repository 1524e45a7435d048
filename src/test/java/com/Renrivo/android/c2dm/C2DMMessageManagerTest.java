/*
 * Checks the C2DMMessageManager instance in two ways. ClearNotificationCounterBroadcastReceiver
 * counts notifications off the counter one at a time or clears it at once, and added push messages
 * come back in the order they were added.
 */
package com.Renrivo.android.c2dm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class C2DMMessageManagerTest {

    private final C2DMMessageManager m_messages = C2DMMessageManager.getInstance();

    /** Dismissing one notification counts it off (never below zero); dismissing the summary clears the count. */
    @Test
    public void dismissedNotificationsCountOff() {
        ClearNotificationCounterBroadcastReceiver receiver = new ClearNotificationCounterBroadcastReceiver();
        m_messages.addNotificationCounter();
        m_messages.addNotificationCounter();

        // An intent carrying a notification id counts off one: 2 becomes 1.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("INTENT_EXTRA_NOTIFICATION_ID", 5));
        assertEquals(1, m_messages.getNotificationCounter());

        m_messages.addNotificationCounter();
        // An intent without the id clears the count: 2 becomes 0.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        assertEquals(0, m_messages.getNotificationCounter());
        // Removing at zero leaves the counter at zero rather than going to -1.
        m_messages.removeNotificationCounter();
        assertEquals(0, m_messages.getNotificationCounter());
    }

    @Test
    public void shownPushMessagesAreKeptInOrder() {
        JsonPushKeyModel first = new JsonPushKeyModel();
        // Only the first model gets a push id, so comparing ids at index 0 shows that it stayed
        // first.
        first.setPushId();
        m_messages.addPushMessages(first);
        m_messages.addPushMessages(new JsonPushKeyModel());

        assertEquals(2, m_messages.getAllNotifications().size());
        assertEquals(first.getPushId(), m_messages.getAllNotifications().get(0).getPushId());
    }
}
