package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.stetho.Stetho;

/**
 * Starts the Facebook SDK (for the Facebook login) and Stetho (the debug bridge) for the app.
 */
public class FacebookSDKManager {

    private static FacebookSDKManager INSTANCE;

    private final Context m_context;

    private FacebookSDKManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an activity passed
        // in; falls back to the given context when it has none.
        m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FacebookSDKManager get(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FacebookSDKManager(context);
        }
        return INSTANCE;
    }

    /**
     * Starts the Facebook SDK with the app id of the manifest.
     */
    @SuppressWarnings("deprecation")
    public void sdkInitialize() {
        // Starts the SDK only once; later calls do nothing.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(m_context);
        }
    }

    public boolean isInitialized() {
        return FacebookSdk.isInitialized();
    }

    public void stethoInitializeWithDefaults() {
        Stetho.initializeWithDefaults(m_context);
    }
}
