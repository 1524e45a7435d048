/*
 * Reads a custom language from the preferences and checks that contexts wrapped with it, or with
 * any given tag, report that locale first. The application context keeps its own locale.
 */
package com.Renrivo.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    private final Context m_context = RuntimeEnvironment.getApplication();

    /**
     * Returns the first locale of the context's configuration as a language tag, for example
     * "de-AT".
     */
    private static String language(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    @Test
    public void theChosenLanguageReachesTheWrappedContexts() {
        // No language has been chosen yet, so the getter returns null instead of a default.
        assertNull(LocaleHelper.getCustomLanguage(m_context));

        Preferences.setPreference(m_context, LocaleHelper.PREF_CUSTOM_LANGUAGE, "fr");
        String custom = LocaleHelper.getCustomLanguage(m_context);
        assertEquals("fr", custom);

        assertEquals("fr", language(LocaleHelper.wrap(m_context, custom)));
        assertEquals("de-AT", language(LocaleHelper.getLocaleContext(m_context, "de-AT")));
        // The application's own configuration is unchanged, so wrap and getLocaleContext hand back
        // separate contexts with their own configuration.
        assertEquals("en-US", language(m_context));
    }
}
