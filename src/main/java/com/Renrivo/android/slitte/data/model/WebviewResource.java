/*
 * Holds one cached web view resource copied from a chayns Resource. Id, source URL, download URL
 * and timestamp are set once by the constructor, while MIME type and encoding start null and can
 * only be filled in later through their setters.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.Resource;

/**
 * A resource of the web views cached on the device (file name = id), with the type it was served as.
 */
public class WebviewResource {

    private long id;
    private String url;
    private String downloadUrl;
    private long timestamp;
    private String mimeType;
    private String encoding;

    /**
     * Only four fields are copied here, so mimeType and encoding stay null until set, and readers
     * must allow for that.
     */
    public WebviewResource(Resource resource) {
        id = resource.getId();
        url = resource.getUrl();
        downloadUrl = resource.getDownloadUrl();
        timestamp = resource.getTimestamp();
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** seconds */
    public long getTimestamp() {
        return timestamp;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
