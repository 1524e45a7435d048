/*
 * Holds a photo album's id, name, description and image URLs, and travels between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * the same order: id, name, description, then the image list. CREATOR rebuilds an Album through
 * that constructor.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo album; its images (their URLs) come from the album database.
 */
public class Album implements Parcelable {

    private final int m_id;
    private final String m_name;
    private final String m_description;
    private List<String> m_images = new ArrayList<>();

    public Album(int id, String name, String description) {
        m_id = id;
        m_name = name;
        m_description = description;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them. m_images already holds the empty
     * list from its field initializer, because initializers run before this body, so
     * readStringList fills that list in place.
     */
    protected Album(Parcel in) {
        m_id = in.readInt();
        m_name = in.readString();
        m_description = in.readString();
        in.readStringList(m_images);
    }

    public int getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public String getDescription() {
        return m_description;
    }

    public List<String> getImages() {
        return m_images;
    }

    /**
     * Stores the given list itself without copying it. Later changes the caller makes to that list
     * show up in getImages and in what gets parcelled.
     */
    public void setImages(List<String> images) {
        m_images = images;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_id);
        dest.writeString(m_name);
        dest.writeString(m_description);
        dest.writeStringList(m_images);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
