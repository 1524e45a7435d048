package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The web engine's part in the tests (robolectric.properties): a page that a web view is sent to loads at once,
 * with the client's page-start and page-finish callbacks; a load of javascript: is a call on the page, not a page.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @RealObject
    private WebView m_webView;
    private String m_page;
    private Map<String, String> m_pageHeaders;
    private final List<String> m_scripts = new ArrayList<>();
    /**
     * Like the platform call it stands for, this is a single static flag shared by all web views.
     */
    private static boolean s_debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        s_debugging = enabled;
    }

    /** Whether the app last turned the web views' remote debugging on. */
    public static boolean isDebugging() {
        return s_debugging;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        // Loads of javascript: are only recorded. They leave the page, its headers and the
        // callbacks alone, so getUrl keeps the page's address.
        if (url != null && url.startsWith("javascript:")) {
            m_scripts.add(url);
        } else if (url != null) {
            m_page = url;
            m_pageHeaders = headers;
            // The callbacks are posted to the main looper, so they run when the test idles it, not
            // inside loadUrl. The client is also read only then.
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                // If a later page load replaces m_page before this runs, only the newest page gets
                // its start and finish callbacks.
                if (client != null && url.equals(m_page)) {
                    client.onPageStarted(m_webView, url, null);
                    client.onPageFinished(m_webView, url);
                }
            });
        }
    }

    /** As the engine's: the web view takes the frame its parent lays it out in. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // This calls View's own setFrame directly, past the web view shadow's version, so a layout
        // gives the view its real bounds.
        return reflector(ViewFrame.class, m_webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** The calls on the page (loads of javascript:) since the last time they were read, in their order. */
    public static List<String> scripts(WebView webView) {
        // Reading empties the list, so each call returns only the scripts since the previous read.
        List<String> scripts = ((ShadowPageWebView) Shadow.extract(webView)).m_scripts;
        List<String> read = new ArrayList<>(scripts);
        scripts.clear();
        return read;
    }

    /** As the engine's: the address the current page was asked for (calls on the page don't change it). */
    @Implementation
    @Override
    protected String getOriginalUrl() {
        return m_page;
    }

    /** As the engine's: the address of the current page (calls on the page don't change it). */
    @Implementation
    @Override
    protected String getUrl() {
        return m_page;
    }

    /** The page the web view was last sent to, or null. */
    public static String page(WebView webView) {
        return ((ShadowPageWebView) Shadow.extract(webView)).m_page;
    }

    /** The HTTP headers the web view sent for its last page, or null. */
    public static Map<String, String> pageHeaders(WebView webView) {
        return ((ShadowPageWebView) Shadow.extract(webView)).m_pageHeaders;
    }

    /** The engine's reading of a file chooser's result: the file the chooser returned, none if it was cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // The result is null for a cancel or for an answer without data, otherwise an array
            // with the one returned file.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
