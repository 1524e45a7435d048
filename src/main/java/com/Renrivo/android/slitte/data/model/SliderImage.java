/*
 * Holds one image-viewer picture as four strings that cannot change after construction. It can be
 * passed between Android components as a Parcelable. writeToParcel writes the fields in the same
 * order that the constructor's parameters list them, and CREATOR reads them back through the
 * Parcel constructor.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of the image viewer: its URL or its data URL, with title and description.
 */
public class SliderImage implements Parcelable {

    private final String m_url;
    private final String m_description;
    private final String m_title;
    private final String m_dataUrl;

    public SliderImage(String url, String description, String title, String dataUrl) {
        m_url = url;
        m_description = description;
        m_title = title;
        m_dataUrl = dataUrl;
    }

    protected SliderImage(Parcel in) {
        // Java evaluates arguments from left to right, so the four reads land in url, description,
        // title and dataUrl, the order writeToParcel used. Reordering the parameters or the writes
        // would swap fields.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getUrl() {
        return m_url;
    }

    public String getDescription() {
        return m_description;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDataUrl() {
        return m_dataUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay the same as the parameter order of the constructor that the Parcel
        // constructor calls.
        dest.writeString(m_url);
        dest.writeString(m_description);
        dest.writeString(m_title);
        dest.writeString(m_dataUrl);
    }

    public static final Creator<SliderImage> CREATOR = new Creator<SliderImage>() {
        @Override
        public SliderImage createFromParcel(Parcel in) {
            return new SliderImage(in);
        }

        @Override
        public SliderImage[] newArray(int size) {
            return new SliderImage[size];
        }
    };
}
