package com.Renrivo.android.sdk.login;

/**
 * How the user signed in. Stored by its ordinal (LOGIN_TYPE): None must stay first.
 */
public enum LoginTypes {
    /**
     * Ordinal 0 is what a missing stored value maps to. Add new types at the end only.
     */
    None,
    Tobit,
    Facebook,
    Google,
    Azure
}
