package com.Renrivo.android.interfaces;

/**
 * Told by the push-type dialog when a row is checked or unchecked and when the dialog closes.
 */
public interface IPushPreferenceChange {
    /**
     * index is the position of the row in the dialog's list.
     */
    void callback(int index, boolean isChecked);

    void dialogClosed();
}
