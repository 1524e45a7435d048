/*
 * Forwards stop, the optional search duration and device filter, and a callback to
 * startBlePersonSearch. Each FindBleDevicesRetValue (a list of devices) that the call interface
 * passes back is injected into the page under the required callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.List;

/**
 * Starts (or stops) the search for Airdentify persons nearby; the callback receives the persons found.
 */
public class FindBleAirdentifyCall extends BaseChaynsCall {

    private boolean stop;
    /**
     * Integer rather than int, so an absent duration reaches startBlePersonSearch as null instead
     * of 0.
     */
    private Integer searchActiveInMS;
    private String filterByMainDeviceId;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().startBlePersonSearch(stop, new Callback<FindBleDevicesRetValue>() {
            @Override
            public void callback(FindBleDevicesRetValue data) {
                injectJavascript(bci, callback, data);
            }
        }, searchActiveInMS, filterByMainDeviceId);
    }

    public static class FindBleDevicesRetValue {
        private List<?> devices;

        public FindBleDevicesRetValue(List<?> devices) {
            this.devices = devices;
        }
    }
}
