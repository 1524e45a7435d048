/*
 * A WebView subclass that passes each of its five constructor forms straight to WebView and adds
 * an empty hook for a tapp action callback that subclasses may override.
 */
package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

public class BaseChaynsWebView extends WebView {
    public BaseChaynsWebView(Context context) {
        super(context);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    /**
     * Does nothing at this level, so the string-keyed map callback is dropped unless a subclass
     * overrides this method.
     */
    public void setTappActionCallback(Callback<Map<String,Object>> callback) {

    }
}
