package com.Renrivo.android.slitte.manager;

/**
 * The app's cache holder: started with the app, dropped when the user resets the app's data.
 */
public class AppCacheManager {

    private static AppCacheManager INSTANCE;

    private AppCacheManager() {
    }

    public static synchronized AppCacheManager getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new AppCacheManager();
        }
        return INSTANCE;
    }

    /**
     * Drops the instance only; the next getINSTANCE creates a fresh one, and references already
     * held keep the old object.
     */
    public synchronized void clearInstance() {
        INSTANCE = null;
    }
}
