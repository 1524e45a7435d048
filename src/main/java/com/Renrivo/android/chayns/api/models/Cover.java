/*
 * Gson model of a cover image, given only by its URL.
 */
package com.Renrivo.android.chayns.api.models;

public class Cover {
    private String url;

    public String getUrl() {
        return url;
    }
}
