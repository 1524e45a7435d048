/*
 * Asks the call interface for the paired Flic buttons. When the Callback fires, the ListFlicResult
 * goes to the page's callback. That result holds a list of ListFlicItem, each carrying one button
 * identifier.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

/**
 * Answers the Flic buttons paired with the device.
 */
public class ListFlicCall extends BaseChaynsCall {

    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().listFlicButton(new Callback<ListFlicResult>() {
            @Override
            public void callback(ListFlicResult data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    /**
     * One paired button, described only by its identifier string.
     */
    public static class ListFlicItem {
        private String identifier;

        public ListFlicItem(String identifier) {
            this.identifier = identifier;
        }
    }

    public static class ListFlicResult {
        /**
         * Stored as given, so a null list stays null.
         */
        private ArrayList<ListFlicItem> buttons;

        public ListFlicResult(ArrayList<ListFlicItem> buttons) {
            this.buttons = buttons;
        }
    }
}
