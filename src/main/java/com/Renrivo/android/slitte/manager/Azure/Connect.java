package com.Renrivo.android.slitte.manager.Azure;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The context the Microsoft sign-in runs in: the app's.
 */
public final class Connect {

    private Connect() {
    }

    /**
     * Both getters return the same application context; neither creates anything.
     */
    public static Context getInstance() {
        return SlitteApp.getAppContext();
    }

    public static Context getContext() {
        return SlitteApp.getAppContext();
    }
}
