/*
 * Shows a dialog described by a Dialog object through the call interface. When the interface
 * reports the chosen ButtonTypes, the page's callback is answered with a one-entry map under
 * buttonType holding that type's value. Dialog exposes its settings through getters. Its button
 * lookups scan the buttons list for the first entry whose int type equals the requested value. The
 * text, icon and close-time getters fall back to null or 0 when no button matches.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a dialog; answers {"buttonType": 1 positive, 0 negative, -1 cancel}. Its Dialog is shared by the other dialog
 * calls.
 */
public class ShowDialogCall extends BaseChaynsCall {

    @JSONRequired
    private Dialog dialog;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().showDialog(dialog, new Callback<ButtonTypes>() {
            @Override
            public void callback(ButtonTypes data) {
                // getValue is sent, not ordinal: POSITIVE gives 1, though its ordinal is 0.
                injectJavascript(bci, callback, Collections.singletonMap("buttonType", data.getValue()));
            }
        });
    }

    public static class Dialog {
        private String title;
        private String message;
        /**
         * Defaults to true, so a dialog is cancelable unless this is set to false.
         */
        private boolean cancelable = true;
        private String text;
        private String placeholderText;
        private String placeholderColor;
        private String textColor;
        private int inputType;
        private boolean multiselect;
        private boolean displayMe;
        private boolean quickfind;
        /**
         * May be null; getButton then finds no button.
         */
        private ArrayList<Button> buttons;

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }

        public boolean isCancelable() {
            return cancelable;
        }

        public String getText() {
            return text;
        }

        public String getPlaceholderText() {
            return placeholderText;
        }

        public String getPlaceholderColor() {
            return placeholderColor;
        }

        public String getTextColor() {
            return textColor;
        }

        public InputType getInputType() {
            // Index 0 and out-of-range values both give TEXT; 1 gives PASSWORD and 2 gives NUMBER,
            // while 3 or -1 fall back to TEXT.
            return inputType > 0 && inputType < InputType.values().length ? InputType.values()[inputType] : InputType.TEXT;
        }

        public boolean isMultiselect() {
            return multiselect;
        }

        public boolean isDisplayMe() {
            return displayMe;
        }

        public boolean isQuickfind() {
            return quickfind;
        }

        /**
         * @return the button of this type, null if the dialog has none
         */
        public Button getButton(ButtonTypes type) {
            if (buttons != null) {
                for (Button button : buttons) {
                    // Null entries are skipped; when several buttons share a type, the first one
                    // in the list wins.
                    if (button != null && button.type == type.getValue()) {
                        return button;
                    }
                }
            }
            return null;
        }

        public String getButtonText(ButtonTypes type) {
            Button button = getButton(type);
            return button != null ? button.text : null;
        }

        public String getButtonIcon(ButtonTypes type) {
            Button button = getButton(type);
            return button != null ? button.icon : null;
        }

        public int getButtonCloseTime(ButtonTypes type) {
            Button button = getButton(type);
            // 0 when the dialog has no button of that type.
            return button != null ? button.closeTime : 0;
        }
    }

    /**
     * A dialog button; colours are ARGB ints, Integer.MIN_VALUE when not given.
     */
    public static class Button {
        /**
         * Compared with ButtonTypes.getValue, so 1, 0 and -1 match POSITIVE, NEGATIVE and CANCEL;
         * any other value never matches.
         */
        private int type;
        private String text;
        private String icon;
        private int textColor = Integer.MIN_VALUE;
        private int backgroundColor = Integer.MIN_VALUE;
        private int closeTime;

        public int getTextColor() {
            return textColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }
    }

    public enum ButtonTypes {
        /**
         * These values are the ones sent to the page, so changing them changes the answers.
         */
        POSITIVE(1), NEGATIVE(0), CANCEL(-1);

        private int value;

        ButtonTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum InputType {
        /**
         * Picked by index in Dialog.getInputType.
         */
        TEXT, PASSWORD, NUMBER
    }
}
