/*
 * Plain holder for the app mode settings, with defaults set by the field initializers. When the
 * object is built through its implicit no-argument constructor, as Gson does, any field missing
 * from the stored JSON keeps its default. A fresh object has tapCount 10, automaticClose 30 and
 * tappId -1; the flags are false, automaticReload is 0 and password is null. Gson maps the JSON by
 * these field names, so renaming a field makes stored values for it read back as the default.
 */
package com.Renrivo.android.slitte.data.model;

/**
 * Settings of the app (kiosk) mode, stored as Gson under PREF_SETTINGS_APP_MODE.
 */
public class AppModeSettings {

    private boolean enabled;
    /**
     * Starts at -1 rather than 0, and stays -1 until setTappId is called or stored data supplies a
     * value.
     */
    private int tappId = -1;
    private boolean forceRestartAfterLeaving;
    /** seconds, 0 = off */
    private int automaticReload;
    /**
     * Has no default and stays null until it is set.
     */
    private String password;
    /** taps on the settings menu item that open the app mode settings */
    private int tapCount = 10;
    /** seconds after which the password dialog closes */
    private int automaticClose = 30;
    private boolean deactivateLogin;
    private boolean deactivateLogout;
    private boolean nfcAlwaysEnabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTappId() {
        return tappId;
    }

    public void setTappId(int tappId) {
        this.tappId = tappId;
    }

    public boolean isForceRestartAfterLeaving() {
        return forceRestartAfterLeaving;
    }

    public void setForceRestartAfterLeaving(boolean forceRestartAfterLeaving) {
        this.forceRestartAfterLeaving = forceRestartAfterLeaving;
    }

    public int getAutomaticReload() {
        return automaticReload;
    }

    public void setAutomaticReload(int automaticReload) {
        this.automaticReload = automaticReload;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getTapCount() {
        return tapCount;
    }

    public void setTapCount(int tapCount) {
        this.tapCount = tapCount;
    }

    public int getAutomaticClose() {
        return automaticClose;
    }

    public void setAutomaticClose(int automaticClose) {
        this.automaticClose = automaticClose;
    }

    public boolean isDeactivateLogin() {
        return deactivateLogin;
    }

    public void setDeactivateLogin(boolean deactivateLogin) {
        this.deactivateLogin = deactivateLogin;
    }

    public boolean isDeactivateLogout() {
        return deactivateLogout;
    }

    public void setDeactivateLogout(boolean deactivateLogout) {
        this.deactivateLogout = deactivateLogout;
    }

    /**
     * The getter spells NFC in capitals but the setter spells it Nfc, so callers must use each
     * name exactly as written. The stored form follows the field name nfcAlwaysEnabled.
     */
    public boolean isNFCAlwaysEnabled() {
        return nfcAlwaysEnabled;
    }

    public void setNfcAlwaysEnabled(boolean nfcAlwaysEnabled) {
        this.nfcAlwaysEnabled = nfcAlwaysEnabled;
    }
}
