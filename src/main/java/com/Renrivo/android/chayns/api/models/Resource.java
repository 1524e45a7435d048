package com.Renrivo.android.chayns.api.models;

/** A file the web views may take from the app's cache instead of the network. */
public class Resource {
    private int id;

    private String url;

    private String downloadUrl;

    /**
     * A missing timestamp parses as 0; url and downloadUrl stay null when absent.
     */
    private long timestamp;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
