/*
 * Static helpers that read, write, remove and test keys in the app's default SharedPreferences,
 * with one overload for each stored type. Each call looks the preferences up again through the
 * application context, so any Context can be passed in. Writes go through apply(), which updates
 * the in-memory values at once and saves them to disk in the background.
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences (the ones the preference screens write too).
 */
public final class Preferences {

    private Preferences() {
    }

    private static SharedPreferences get(Context context) {
        // Any context of the app gives the same file, because the application context is used, so
        // an activity passed in changes nothing.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        // The getters return defaultValue only for an absent key; if the key holds a value of
        // another type, SharedPreferences throws ClassCastException instead.
        return get(context).getString(key, defaultValue);
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }

    public static int getPreference(Context context, String key, int defaultValue) {
        return get(context).getInt(key, defaultValue);
    }

    public static long getPreference(Context context, String key, long defaultValue) {
        return get(context).getLong(key, defaultValue);
    }

    public static float getPreference(Context context, String key, float defaultValue) {
        return get(context).getFloat(key, defaultValue);
    }

    public static void setPreference(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static void setPreference(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static void setPreference(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static void setPreference(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static void setPreference(Context context, String key, float value) {
        get(context).edit().putFloat(key, value).apply();
    }

    public static void removePreference(Context context, String key) {
        get(context).edit().remove(key).apply();
    }

    public static boolean exists(Context context, String key) {
        // True for a key stored with any type, so a stored value equal to the default can be told
        // apart from an absent key.
        return get(context).contains(key);
    }
}
