/*
 * Maps the page's numeric view type and animation onto enums, then asks the call interface to open
 * url in an internal view. The String the view returns later is forwarded to the page's callback
 * through injectJavascript. The header, dark mode, fullscreen and auth flags are passed along as
 * given.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Opens url in an internal view (type, animation: ordinals of TYPE, ANIMATION); the callback receives what that view
 * hands back when it closes (CloseInternalURLCall).
 */
public class ShowInternalURL extends BaseChaynsCall {

    @JSONRequired
    private String url;
    private String title;
    private boolean showHeader;
    private int type;
    private int animation;
    private boolean isDarkMode;
    private boolean isFullscreen;
    private boolean shouldSendAuth;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        TYPE viewType = type > 0 && type < TYPE.values().length ? TYPE.values()[type] : TYPE.WEB;
        // Non-positive or out-of-range values fall back: animation 1 gives BOTTOM, while 0, -1 or
        // 2 give NONE. type likewise always ends up WEB, its only constant.
        ANIMATION viewAnimation = animation > 0 && animation < ANIMATION.values().length ? ANIMATION.values()[animation] : ANIMATION.NONE;
        bci.getCallInterface().openInternalURL(url, title, showHeader, viewType, viewAnimation, new Callback<String>() {
            @Override
            public void callback(String data) {
                injectJavascript(bci, callback, data);
            }
        }, isDarkMode, isFullscreen, shouldSendAuth);
    }

    public enum TYPE {
        WEB
    }

    public enum ANIMATION {
        NONE,
        BOTTOM
    }
}
