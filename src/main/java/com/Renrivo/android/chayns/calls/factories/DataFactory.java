package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Data calls (UploadImageCall).
 */
public interface DataFactory {

    /**
     * Lets the user take or choose a picture.
     *
     * @param callback receives the picture's URL, null without a picture
     */
    void takePhoto(Callback<String> callback);
}
