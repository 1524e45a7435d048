/*
 * Pairs a URL with the WebView it concerns. The event holds a reference to the view, so receivers
 * act on that same live WebView instance rather than a copy.
 */
package com.Renrivo.android.slitte.events;

import android.webkit.WebView;

public class OnLoadFromCacheCompleteEvent {
    private final String m_url;
    private final WebView m_webView;

    public OnLoadFromCacheCompleteEvent(String url, WebView webView) {
        m_url = url;
        m_webView = webView;
    }

    public String getURL() {
        return m_url;
    }

    public WebView getWebView() {
        return m_webView;
    }
}
