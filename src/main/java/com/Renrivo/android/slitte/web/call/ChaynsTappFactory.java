/*
 * Adapts tapp-level requests to the one IChaynsWebView passed in: visibility events, background
 * color and over-scroll mode, JavaScript error listeners, a kiosk watchdog, and action callbacks.
 * Visibility messages from the web view are parsed into TappEvent values. An event is reported
 * only when it differs from the last one, which is held in currentTappStatus. Setters are posted
 * to the web view rather than applied at once, while getters read the current values directly.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.TappFactory;
import com.Renrivo.android.slitte.KioskTappActivity;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.Map;

public class ChaynsTappFactory implements TappFactory {

    /**
     * Holds the last reported visibility event and is written only by the visibility handler;
     * because it starts as null, the first parsed event is always reported.
     */
    private OnTappVisibilityChanged.TappEvent currentTappStatus = null;

    private IChaynsWebView webView;

    public ChaynsTappFactory(final IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public void registerTappVisibilityChange(final Callback<OnTappVisibilityChanged.TappEvent> callback) {

        webView.setCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, (IValueCallback<String>) message -> {
            OnTappVisibilityChanged.TappEvent tappEvent;
            // A null message is dropped without changing currentTappStatus.
            if (message == null) {
                return;
            }
            // Defaults to ON_HIDE. A message containing both onLoad and onFocus becomes
            // ON_REFRESH, and onFocus alone becomes ON_SHOW. Anything else, including onLoad
            // alone, stays ON_HIDE.
            tappEvent = OnTappVisibilityChanged.TappEvent.ON_HIDE;

            if (message.contains("onLoad") && message.contains("onFocus")) {
                tappEvent = OnTappVisibilityChanged.TappEvent.ON_REFRESH;
            } else if (message.contains("onFocus")) {
                tappEvent = OnTappVisibilityChanged.TappEvent.ON_SHOW;
            }

            // Repeats are suppressed: two onFocus messages in a row yield one ON_SHOW, and a
            // following onLoad-plus-onFocus message then yields ON_REFRESH.
            if (currentTappStatus != tappEvent) {
                callback.callback(tappEvent);
                currentTappStatus = tappEvent;
            }
        });
    }

    @Override
    public int getWebViewBackgroundColor() {
        return webView.getBackgroundColor();
    }

    @Override
    public int getWebViewScrollMode() {
        return webView.getOverScrollMode();
    }

    @Override
    public void setWebViewBackgroundColor(final int color) {
        // The change is deferred through webView.post, so getWebViewBackgroundColor may still
        // return the old color right after this call; the same holds for the over-scroll mode
        // below.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setBackgroundColor(color);
            }
        });
    }

    @Override
    public void setWebViewOverScrollMode(final int mode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.setOverScrollMode(mode);
            }
        });
    }

    @Override
    public void registerJSErroListener(String listenerName, Callback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
        // The wrapper forwards each error response to the caller's callback unchanged.
        webView.addErrorListener(listenerName, new IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>() {
            @Override
            public void callback(AddErrorListenerCall.AddErrorListenerCallResponse value) {
                callback.callback(value);
            }
        });
    }

    @Override
    public void setWatchDog(WatchdogCall.WatchDogOptions options) {
        // Only KioskTappActivity hosts get a watchdog; in any other host activity the options are
        // ignored.
        if (webView.getActivity() instanceof KioskTappActivity) {
            webView.setCallback(ChaynsWebViewCallback.WATCHDOG, new IValueCallback<Void>() {
                @Override
                public void callback(Void value) {
                    webView.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reloads the fallback URL when one is given, otherwise the current
                            // tab's URL, on the UI thread.
                            webView.loadUrl(options.getFallbackUrl() != null ? options.getFallbackUrl() : webView.getTab().getUrl());
                        }
                    });
                    // For options that are not ongoing, the handler arms the watchdog again with
                    // the same options after each trigger.
                    if (!options.isOngoing()) {
                        webView.setWatchDog(options);
                    }
                }
            });
            // The handler is set before the watchdog is armed with these options.
            webView.setWatchDog(options);
        }
    }

    @Override
    public void sendTappMessage(Object message) {
    }

    @Override
    public void setTappActionCallback(final Callback<Map<String, Object>> callback) {
        // The callback is handed straight to the web view without a wrapper.
        webView.setTappActionCallback(callback);
    }

    @Override
    public void setActionCallback(final Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes type) {

    }


}
