package com.Renrivo.android.slitte;

/**
 * Constants used across the app.
 */
public final class Globals {

    /** The data the data service loads; it travels as its ordinal in the service's intent. */
    public enum eDataTypes { Settings, User, Suffixes, Tabs, PushRegistration, LocationSettings, DeviceSettings, UserSettings, ADS, All }

    public enum eUserModes { Admin, User }

    /** Whether the chayns site view opens at the last visited position unless the user turned it off. */
    public static final Boolean PREF_DEFAULT_SAVE_LAST_SITE_POSITION = Boolean.TRUE;

    private Globals() {
    }
}
