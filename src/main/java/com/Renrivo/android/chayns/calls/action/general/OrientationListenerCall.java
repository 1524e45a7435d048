/*
 * Registers an orientation listener with the call interface and passes the delay and the
 * drawer-lock flag. Each OrientationInfo the interface reports goes to the page's callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Reports the device's orientation changes, each after delayInMs; drawerLock locks the navigation drawer meanwhile.
 */
public class OrientationListenerCall extends BaseChaynsCall {

    /**
     * A primitive, so it stays 0 unless set; drawerLock likewise stays false.
     */
    private int delayInMs;
    private boolean drawerLock;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().orientationListener(delayInMs, drawerLock, new Callback<OrientationInfo>() {
            @Override
            public void callback(OrientationInfo data) {
                injectJavascript(bci, callback, data);
            }
        });
    }

    public static class OrientationInfo {
        private int orientation;

        public OrientationInfo(int orientation) {
            this.orientation = orientation;
        }
    }
}
