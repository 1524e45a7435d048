package com.Renrivo.android.slitte.manager.Azure;

/**
 * Settings of the Microsoft sign-in (MSAL).
 */
public final class Constants {

    /** The permissions the app asks Microsoft for: the signed-in user's profile. */
    public static final String[] SCOPES = {"https://graph.microsoft.com/User.Read"};

    /**
     * Not instantiable; the class holds constants only.
     */
    private Constants() {
    }
}
