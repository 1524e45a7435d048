/*
 * Checks small static helpers one by one: version from the package, MD5 text, base64 detection, px
 * to dp, token signature removal, timer stop, and network and screen reading. The tests share no
 * state. Only the density test sets its own screen qualifier.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class StaticMethodsTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void versionComesFromTheManifest() {
        // These are the values from the test manifest's version code and version name.
        assertEquals(1, StaticMethods.getVersionCode(m_context));
        assertEquals("1.0", StaticMethods.getVersionName(m_context));
    }

    @Test
    public void md5IsLowerCaseHexOfTheText() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", StaticMethods.getMD5Hash("abc"));
        // Even empty text gets a full 32-character lowercase hex digest rather than an empty
        // string.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StaticMethods.getMD5Hash(""));
    }

    @Test
    public void onlyBase64DataCountsAsABase64Icon() {
        assertTrue(StaticMethods.isBase64("iVBORw0KGgo="));
        assertFalse(StaticMethods.isBase64(null));
        assertFalse(StaticMethods.isBase64(""));
        // A URL or an icon name is not taken as base64, so such icon values go another way.
        assertFalse(StaticMethods.isBase64("https://icons.example/a.png"));
        assertFalse(StaticMethods.isBase64("fa-home"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pixelsBecomeDpOfTheScreenDensity() {
        // xhdpi means a density of 2.0, so 100 px divided by 2 gives 50 dp.
        assertEquals(50, StaticMethods.pxToDp2(100));
    }

    @Test
    public void tokenKeepsHeaderAndPayloadOnly() {
        assertEquals("h.p", StaticMethods.CutTokenSignature("h.p.sig"));
        // Text without a dot is returned whole, and null passes through as null.
        assertEquals("plain", StaticMethods.CutTokenSignature("plain"));
        assertNull(StaticMethods.CutTokenSignature(null));
    }

    @Test
    public void aStoppedTimerTakesNoMoreTasks() {
        // A null timer is accepted without an exception.
        StaticMethods.stopTimer(null);
        Timer timer = new Timer(true);
        StaticMethods.stopTimer(timer);
        try {
            // Java's Timer throws IllegalStateException on schedule once it has been cancelled,
            // which proves stopTimer cancelled it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 10);
            fail("timer still running");
        } catch (IllegalStateException expected) {
            // cancelled
        }
    }

    @Test
    public void networkAndScreenAreRead() {
        assertTrue(StaticMethods.hasNetworkConnection(m_context));
        assertTrue(StaticMethods.getDisplaySize(m_context) > 0);
    }
}
