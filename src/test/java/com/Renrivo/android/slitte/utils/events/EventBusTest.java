/*
 * Checks which thread EventBus delivers on and that its two instances are separate. A Listener
 * registered on the main instance records each String event together with the kind of thread it
 * arrived on. The test posts once from TaskExecutor's background work, then posts on the
 * notification instance and expects nothing to arrive.
 */
package com.Renrivo.android.slitte.utils.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.Renrivo.android.utils.thread.TaskExecutor;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventBusTest {

    public static class Listener {
        /**
         * Capacity 4 is enough for the events this test posts. add throws if the queue is ever
         * full.
         */
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(4);

        @Subscribe
        public void onEvent(String event) {
            // Threads from the default thread factory of java.util.concurrent are named
            // "pool-N-thread-M", so "worker" means the event ran on the posting background thread
            // rather than being moved to the caller's.
            received.add(event + " on " + (Thread.currentThread().getName().startsWith("pool") ? "worker" : "caller"));
        }
    }

    @Test
    public void anEventPostedByBackgroundWorkReachesTheSubscriber() throws Exception {
        Listener listener = new Listener();
        EventBus.getInstance().register(listener);
        try {
            TaskExecutor.executeAsynchronous(() -> EventBus.getInstance().post("loaded"));
            // poll waits at most five seconds, so a lost event fails the test instead of hanging
            // it.
            assertEquals("loaded on worker", listener.received.poll(5, TimeUnit.SECONDS));

            EventBus.getNotificationInstance().post("push");
            // The notification instance is a different bus, so a post there does not reach the
            // listener registered on the main one.
            assertTrue(listener.received.isEmpty());
            assertNotSame(EventBus.getInstance(), EventBus.getNotificationInstance());
        } finally {
            // The bus is a shared singleton, so the listener is unregistered in finally. A
            // listener left behind would keep receiving String events from later tests.
            EventBus.getInstance().unregister(listener);
        }
    }
}
