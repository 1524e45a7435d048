package com.Renrivo.android.slitte.data;

/**
 * Holds the site's ad data for the running app; resetting the app data clears it.
 */
public class AdDataHolder {

    private static AdDataHolder INSTANCE;

    private AdDataHolder() {
    }

    public static AdDataHolder getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new AdDataHolder();
        }
        return INSTANCE;
    }

    public void clearINSTANCE() {
        INSTANCE = null;
    }
}
