/*
 * Declares tapp-level hooks: listeners for visibility changes and JavaScript errors, getters and
 * setters for the web view's background colour and scroll mode, a watchdog, outgoing messages and
 * action callbacks.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Map;

public interface TappFactory {

    void registerTappVisibilityChange(final Callback<OnTappVisibilityChanged.TappEvent> callback);

    int getWebViewBackgroundColor();

    int getWebViewScrollMode();

    void setWebViewBackgroundColor(final int color);

    void setWebViewOverScrollMode(final int mode);

    void registerJSErroListener(String listenerName, Callback<AddErrorListenerCall.AddErrorListenerCallResponse> callback);

    void setWatchDog(WatchdogCall.WatchDogOptions options);

    void sendTappMessage(Object message);

    /**
     * This overload takes no action type, while setActionCallback below narrows the callback to
     * one SetActionCallbackCall.ActionTypes value; both deliver actions as a string-keyed map.
     */
    void setTappActionCallback(final Callback<Map<String, Object>> callback);

    void setActionCallback(final Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes type);
}
