package com.Renrivo.android.chayns.calls.data;

import android.graphics.Point;

/**
 * State of the screen blinker and the point where the user touched it (ScreenBlinkerCall).
 */
public class BlinkerTouchResult {

    private boolean enabled;
    /**
     * The Point is stored as passed in and is not copied, so a change to it shows here.
     */
    private Point touchPoint;

    public BlinkerTouchResult(boolean enabled, Point touchPoint) {
        this.enabled = enabled;
        this.touchPoint = touchPoint;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Point getTouchPoint() {
        return touchPoint;
    }
}
