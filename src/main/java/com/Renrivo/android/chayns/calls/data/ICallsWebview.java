package com.Renrivo.android.chayns.calls.data;

/**
 * The web view a chayns call bridge works on: it runs the calls on its thread and receives their results.
 */
public interface ICallsWebview {

    void loadUrl(String url);

    /**
     * The signatures match android.webkit.WebView, so a WebView subclass satisfies this interface
     * with its own methods.
     */
    boolean post(Runnable action);

    void addJavascriptInterface(Object object, String name);
}
