/*
 * Carries one keyboard value; a positive value means showing, and it doubles as the bottom margin.
 */
package com.Renrivo.android.slitte.events;

public class OnShowKeyboardEvent {

    private int mValue;


    public int getValue() {
        return mValue;
    }

    public OnShowKeyboardEvent(int value) {
        this.mValue = value;

    }

    public boolean isShowing() {
        return mValue > 0;
    }

    public int getBottomMargin() {
        return mValue;
    }
}
