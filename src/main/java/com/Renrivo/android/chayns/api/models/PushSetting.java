/*
 * Gson model of one push type's setting, read by getUserPushSettings and sent back as a list by
 * the push settings PUT calls.
 */
package com.Renrivo.android.chayns.api.models;

/** The user's or device's choice for one push type. */
public class PushSetting {
    private int id;

    /**
     * Starts as true, and Gson keeps these initializers when a key is missing, so display, sound
     * and vibration stay on unless the JSON says otherwise.
     */
    private boolean display = true;

    private boolean sound = true;

    private boolean vibration = true;

    /**
     * Boxed, so null means no voice choice was sent.
     */
    private Boolean voice;

    public int getId() {
        return id;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public Boolean getVoice() {
        return voice;
    }

    public void setVoice(Boolean voice) {
        this.voice = voice;
    }
}
