package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Factory of the data calls (GET_GLOBAL_INFORMATION, FILE_CHOOSER, FILE_UPLOAD, caches, cookies, …) of a web view; the call layer names no call that it handles, so nothing more is asked of it.
 */
public class ChaynsDataFactory {

    public ChaynsDataFactory(IChaynsWebView webView) {
    }
}
