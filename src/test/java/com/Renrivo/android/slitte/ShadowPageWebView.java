package com.Renrivo.android.slitte;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * The web engine's part in the tests (robolectric.properties): a page that a web view is sent to loads at once,
 * with the client's page-start and page-finish callbacks; a load of javascript: is a call on the page, not a page.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @RealObject
    private WebView m_webView;
    private String m_page;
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
        if (url != null && !url.startsWith("javascript:")) {
            m_page = url;
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null && url.equals(m_page)) {
                    client.onPageStarted(m_webView, url, null);
                    client.onPageFinished(m_webView, url);
                }
            });
        }
    }

    /** The page the web view was last sent to, or null. */
    public static String page(WebView webView) {
        return ((ShadowPageWebView) Shadow.extract(webView)).m_page;
    }
}
