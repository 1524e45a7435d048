/*
 * Asks the call interface for nearby BLE devices and passes filter along. The answer is
 * asynchronous: call returns at once, and the anonymous Callback later hands the
 * GetBleDevicesRetValue to injectJavascript under the page's callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.List;

/**
 * Answers the BLE devices found nearby, of the device type given as filter.
 */
public class GetBleDevicesCall extends BaseChaynsCall {

    /**
     * Boxed so that it can be null; it is passed to getBleDevices as it stands.
     */
    private Integer filter;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        bci.getCallInterface().getBleDevices(new Callback<GetBleDevicesRetValue>() {
            @Override
            public void callback(GetBleDevicesRetValue data) {
                injectJavascript(bci, callback, data);
            }
        }, filter);
    }

    public static class GetBleDevicesRetValue {
        /**
         * A wildcard list, so the element type is left to the code that builds the answer.
         */
        private List<?> devices;

        public GetBleDevicesRetValue(List<?> devices) {
            this.devices = devices;
        }
    }
}
