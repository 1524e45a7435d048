/*
 * Passes every snackbar field in one call to the call interface and forwards the later Response to
 * the page's callback via injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Shows a snackbar; colours are ARGB ints, Integer.MIN_VALUE when not given. Answers whether it was closed or its
 * action was clicked.
 */
public class ShowSnackbarCall extends BaseChaynsCall {

    private String title;
    /**
     * Integer.MIN_VALUE is kept as the not-given marker, so a colour the page doesn't set stays
     * distinct from 0, which in ARGB is fully transparent black.
     */
    private int titleColor = Integer.MIN_VALUE;
    private String icon;
    private int iconColor = Integer.MIN_VALUE;
    private String action;
    private int actionColor = Integer.MIN_VALUE;
    private int backgroundColor = Integer.MIN_VALUE;
    private boolean fullHeight;
    private int duration;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showSnackbar(title, titleColor, icon, iconColor, action, actionColor, backgroundColor, fullHeight, duration, new Callback<Response>() {
            @Override
            public void callback(Response data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class Response {
        /**
         * closed and actionClicked are separate flags, so the page can tell a dismissal from an
         * action click.
         */
        private boolean closed;
        private boolean actionClicked;

        public Response(boolean closed, boolean actionClicked) {
            this.closed = closed;
            this.actionClicked = actionClicked;
        }
    }
}
