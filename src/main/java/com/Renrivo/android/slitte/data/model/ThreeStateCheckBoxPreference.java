/*
 * Models one push-notification checkbox row whose flags live in a shared PushSetting: every getter
 * and setter reads or writes that object, so changes show up wherever the same PushSetting is
 * held. getDrawable derives a checked, unchecked or indeterminate icon from those flags and tints
 * it. setEnabled switches every flag together. Labels and icons are loaded from the app context
 * when each instance is built.
 */
package com.Renrivo.android.slitte.data.model;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class ThreeStateCheckBoxPreference {

    private String m_title = null;
    private String m_summary = null;
    private boolean enabled = true;
    private String m_sActiveSound = "Sound";
    /**
     * Resolved from app resources once, at construction, so an instance can only be built once the
     * app context is available.
     */
    private String m_sActiveVibrate = SlitteApp.getAppContext().getString(R.string.title_push_vibration);
    private String m_sText2Speech = SlitteApp.getAppContext().getString(R.string.title_push_language);

    private int key;
    private PushSetting settings;

    /**
     * Each instance loads its own three icons; getDrawable tints the chosen one in place before
     * returning it.
     */
    private Drawable m_dUnChecked = SlitteApp.getAppContext().getResources().getDrawable(R.drawable.baseline_check_box_outline_blank_black_48);
    private Drawable m_dChecked = SlitteApp.getAppContext().getResources().getDrawable(R.drawable.baseline_check_box_black_48);
    private Drawable m_dTristate = SlitteApp.getAppContext().getResources().getDrawable(R.drawable.baseline_indeterminate_check_box_black_48);

    public enum States {
        UNCHECKED,
        CHECKED,
        TRISTATE
    }

    public ThreeStateCheckBoxPreference(String title, String summary, int key, PushSetting pushSetting) {
        this.m_title = title;
        this.m_summary = summary;
        this.key = key;
        this.settings = pushSetting;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSummary() {
        return m_summary;
    }

    public void setSummary(String m_summary) {
        this.m_summary = m_summary;
    }


    public int getKey() {
        return key;
    }


    /**
     * Key 0 is two-state and follows only the display flag. Other keys are checked only when
     * sound, vibration and display are all on and voice is null or true; any single flag on gives
     * indeterminate; all off stays unchecked. Example: sound on, vibration off gives
     * indeterminate.
     */
    public Drawable getDrawable() {

        Drawable dR = m_dUnChecked;
        if (key == 0) {
            if (getActivePush()) {
                dR = m_dChecked;
            } else {
                dR = m_dUnChecked;
            }

        } else {


            // A null voice means the setting has no speech option, so it does not block the
            // checked state.
            if (getActiveSound() && getActiveVibrate() && getActivePush() && (getActiveSpeech() == null || getActiveSpeech())) {
                dR = m_dChecked;
            } else if (getActiveSound()) {
                dR = m_dTristate;
            } else if (getActiveVibrate()) {
                dR = m_dTristate;
            } else if (getActivePush()) {
                dR = m_dTristate;
            } else if (getActiveSpeech() != null && getActiveSpeech()) {
                dR = m_dTristate;
            }
        }

        // Tint priority: the chayns colour scheme first, then white in dark mode, otherwise the
        // menu's active icon colour.
        int cR = ColorManager.getINSTANCE().getMenuActiveIcon();
        if (SlitteApp.isChaynsApp()) {
            cR = SlitteApp.getDefaultColorSchemeColor();
        } else if (ColorManager.getINSTANCE().getMode() == ColorManager.MODE.DARK) {
            cR = Color.WHITE;
        }

        dR.setColorFilter(cR, PorterDuff.Mode.SRC_ATOP);
        return dR;
    }


    public boolean getActivePush() {

        return settings.isDisplay();

    }

    public void setActivePush(boolean bActivePush) {

        settings.setDisplay(bActivePush);

    }


    public boolean getActiveSound() {
        return settings.isSound();
    }

    public void setActiveSound(boolean bActiveSound) {
        settings.setSound(bActiveSound);
    }

    public boolean getActiveVibrate() {
        return settings.isVibration();
    }

    /**
     * May return null when there is no voice option; callers test for null before unboxing, as
     * getDrawable and setEnabled do.
     */
    public Boolean getActiveSpeech() {
        return settings.getVoice();
    }

    public void setActiveVibrate(boolean bActivevibrate) {
        settings.setVibration(bActivevibrate);
    }

    public void setActiveSpeech(boolean bActiveSpeech) {
        settings.setVoice(bActiveSpeech);
    }

    public String getActiveSoundString() {
        return m_sActiveSound;
    }

    public String getActiveVibrateString() {
        return m_sActiveVibrate;
    }

    public String getActiveSpeachString() {
        return m_sText2Speech;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Besides the local flag, this writes the same value to every flag on the shared PushSetting;
     * voice is only written when non-null, so a missing speech option stays missing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            setActivePush(true);
            setActiveSound(true);
            setActiveVibrate(true);
            if (getActiveSpeech() != null) {
                setActiveSpeech(true);
            }
        } else {
            setActivePush(false);
            setActiveSound(false);
            setActiveVibrate(false);
            if (getActiveSpeech() != null) {
                setActiveSpeech(false);
            }
        }
    }

    public PushSetting getSettings() {
        return settings;
    }
}
