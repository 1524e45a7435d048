/*
 * Checks the Preferences helper against the Robolectric application: each value type is written
 * and read back through the overload picked by the default's type. Keys that were removed, or set
 * to a null string, read back as absent.
 */
package com.Renrivo.android.slitte.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    @Test
    public void eachTypeIsReadBackAndMissingKeysGiveTheDefault() {
        Preferences.setPreference(m_context, "s", "text");
        Preferences.setPreference(m_context, "b", true);
        Preferences.setPreference(m_context, "i", 42);
        // 1L << 40 is 1,099,511,627,776, beyond int range, so it only reads back equal if the long
        // overload stored it as a long.
        Preferences.setPreference(m_context, "l", 1L << 40);
        Preferences.setPreference(m_context, "f", 1.5f);

        assertEquals("text", Preferences.getPreference(m_context, "s", null));
        assertTrue(Preferences.getPreference(m_context, "b", false));
        assertEquals(42, Preferences.getPreference(m_context, "i", 0));
        assertEquals(1L << 40, Preferences.getPreference(m_context, "l", 0L));
        // A delta of 0 demands an exact match, which holds because 1.5 is exact in binary floating
        // point.
        assertEquals(1.5f, Preferences.getPreference(m_context, "f", 0f), 0f);

        assertNull(Preferences.getPreference(m_context, "missing", null));
        assertEquals(-1, Preferences.getPreference(m_context, "missing", -1));
    }

    @Test
    public void removeAndANullStringClearTheKey() {
        Preferences.setPreference(m_context, "token", "abc");
        Preferences.setPreference(m_context, "count", 3);
        assertTrue(Preferences.exists(m_context, "token"));

        // A null string removes the key instead of storing a value, as the exists check below
        // shows.
        Preferences.setPreference(m_context, "token", null);
        Preferences.removePreference(m_context, "count");

        assertFalse(Preferences.exists(m_context, "token"));
        assertFalse(Preferences.exists(m_context, "count"));
        // A removed key reads back as whatever default the caller passes, here 7.
        assertEquals(7, Preferences.getPreference(m_context, "count", 7));
    }
}
