/*
 * Groups the cached resources with a timestamp for the whole list and a size limit, all three
 * fixed by the constructor. The list is stored and returned as passed, not copied, so a caller
 * that changes it changes this object.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

/**
 * The cached web view resources, stored as Gson under PREF_WEBVIEW_RESOURCES.
 */
public class WebviewResources {

    private int timestamp;
    private long maxResourceSize;
    private ArrayList<WebviewResource> resources;

    public WebviewResources(int timestamp, long maxResourceSize, ArrayList<WebviewResource> resources) {
        this.timestamp = timestamp;
        this.maxResourceSize = maxResourceSize;
        this.resources = resources;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public ArrayList<WebviewResource> getResources() {
        return resources;
    }
}
