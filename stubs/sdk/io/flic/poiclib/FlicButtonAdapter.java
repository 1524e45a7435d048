// Stand-in for the Flic button SDK (io.flic.poiclib), which no registry serves (stubs/, README).
package io.flic.poiclib;

/** A listener that ignores every event it does not override. */
public abstract class FlicButtonAdapter implements FlicButtonListener {

    @Override
    public void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }

    @Override
    public void onReady(FlicButton button) {
    }
}
