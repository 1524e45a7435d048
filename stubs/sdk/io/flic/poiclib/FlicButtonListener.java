// Stand-in for the Flic button SDK (io.flic.poiclib), which no registry serves (stubs/, README).
package io.flic.poiclib;

/** Receives the events of a button. */
public interface FlicButtonListener {

    void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold);

    void onReady(FlicButton button);
}
