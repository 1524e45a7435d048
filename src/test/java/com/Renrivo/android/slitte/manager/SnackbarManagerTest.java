/*
 * Shows snackbars in a bare FrameLayout through the singleton manager and records, per message,
 * whether its action ran or its dismiss callback fired. Each show idles the main looper so the bar
 * is attached before its views are read, and time is advanced by idling the looper for set
 * durations. The tests check that the action closes a bar without a dismiss and that a timed bar
 * is dismissed after its duration. They also check that a permanent bar survives a minute and that
 * showing the next bar dismisses the current one.
 */
package com.Renrivo.android.slitte.manager;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnackbarManagerTest {

    private final List<String> m_answers = new ArrayList<>();
    private final FrameLayout m_container = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * Every bar gets an "Undo" action; both callbacks tag their entry with the message, so the
     * order of events across several bars can be checked.
     */
    private void show(String message, SnackbarManager.Options options) {
        SnackbarManager.getINSTANCE().showSnackbar(m_container, options.setMessage(message).setAction("Undo"),
                v -> m_answers.add(message + ": action"), () -> m_answers.add(message + ": dismissed"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView child(int index) {
        ViewGroup bar = (ViewGroup) m_container.getChildAt(0);
        // A negative index counts from the end, so -1 is the last child, the action; with an icon
        // set, the message is at index 1.
        return (TextView) bar.getChildAt(index < 0 ? bar.getChildCount() + index : index);
    }

    @Test
    public void theActionClosesTheSnackbarWithoutDismissing() {
        show("saved", new SnackbarManager.Options().setIcon("fa-check"));
        assertEquals("saved", child(1).getText().toString());

        child(-1).performClick();
        // Idles ten seconds so that any pending timeout would have fired; the list still holds
        // only the action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(List.of("saved: action"), m_answers);
        assertEquals(0, m_container.getChildCount());
    }

    @Test
    public void itIsDismissedAfterItsDurationOrByTheNextUnlessPermanent() {
        show("first", new SnackbarManager.Options().setDuration(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("first: dismissed"), m_answers);
        assertEquals(0, m_container.getChildCount());

        show("permanent", new SnackbarManager.Options().setPermanent(true).setDuration(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, m_container.getChildCount());

        show("next", new SnackbarManager.Options());
        assertEquals(List.of("first: dismissed", "permanent: dismissed"), m_answers);
        assertEquals(1, m_container.getChildCount());
        // Without an icon the message is the bar's first child.
        assertEquals("next", child(0).getText().toString());
    }
}
