/*
 * Gson model of an image: its URL and the timestamp sent with it.
 */
package com.Renrivo.android.chayns.api.models;

public class Image {
    private String url;

    private long timestamp;

    public String getUrl() {
        return url;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
