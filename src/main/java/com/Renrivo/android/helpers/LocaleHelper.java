package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.Renrivo.android.slitte.utils.Preferences;

import java.util.Locale;

/**
 * The language the user chose for the app instead of the device's, and contexts that use it.
 */
public final class LocaleHelper {

    /** The preference that holds the chosen language (a language tag such as "en"); unset means the device's. */
    public static final String PREF_CUSTOM_LANGUAGE = "PREF_CUSTOM_LANGUAGE";

    private LocaleHelper() {
    }

    /**
     * The chosen language, or null if the app follows the device.
     */
    public static String getCustomLanguage(Context context) {
        // The null default means the app follows the device's language.
        return Preferences.getPreference(context, PREF_CUSTOM_LANGUAGE, null);
    }

    /**
     * A context whose resources are in the language, for the app's context.
     */
    public static Context getLocaleContext(Context context, String language) {
        // The language must not be null.
        Locale locale = Locale.forLanguageTag(language);
        // Works on a copy, so the configuration of the context passed in stays unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * The base context of an activity in the language (for attachBaseContext).
     */
    public static Context wrap(Context context, String language) {
        return new ContextWrapper(getLocaleContext(context, language));
    }
}
