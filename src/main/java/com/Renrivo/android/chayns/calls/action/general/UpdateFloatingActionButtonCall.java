/*
 * Either hides the floating action button or shows it with the given text, colour, extra text,
 * URL, progress, position and margin. While the button is shown, each click the call interface
 * reports sends a null result to the page's callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Shows (enabled) or hides the floating action button; color is an ARGB int, position a FAB_POSITION ordinal. The
 * callback fires on each click.
 */
public class UpdateFloatingActionButtonCall extends BaseChaynsCall {

    /**
     * Starts true, so a call that never sets enabled shows the button rather than hiding it.
     */
    private boolean enabled = true;
    private String text;
    private int color;
    private String additionalText;
    private String additionalTextFont;
    private String url;
    private Progress progress;
    private int position;
    private int margin;
    private String rawOnClick;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        if (!enabled) {
            bci.getCallInterface().hideFABButton();
            return;
        }
        // Only position 1 picks LEFT; 0, negatives and 2 or more give RIGHT.
        FAB_POSITION fabPosition = position > 0 && position < FAB_POSITION.values().length ? FAB_POSITION.values()[position] : FAB_POSITION.RIGHT;
        bci.getCallInterface().showFABButton(text, color, additionalText, additionalTextFont, url, progress, fabPosition, margin, new Callback<Void>() {
            @Override
            public void callback(Void data) {
                // Clicks carry no data, so null is injected only to trigger the page's callback.
                injectJavascript(bci, callback, null);
            }
        }, rawOnClick);
    }

    public static class Progress {
        private boolean enabled;
        private int value;

        public boolean isEnabled() {
            return enabled;
        }

        public int getValue() {
            return value;
        }
    }

    public enum FAB_POSITION {
        RIGHT,
        LEFT
    }
}
