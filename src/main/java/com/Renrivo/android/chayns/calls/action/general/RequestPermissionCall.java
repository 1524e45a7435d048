/*
 * Maps the page's permission index to a PERMISSIONS value, requests that permission through the
 * call interface and answers the page's callback with a one-entry map under granted. An index
 * outside the enum leaves the call silent: nothing is requested and no answer is sent.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.Collections;

/**
 * Requests a runtime permission (a PERMISSIONS value); answers {"granted": true|false}.
 */
public class RequestPermissionCall extends BaseChaynsCall {

    @JSONRequired
    private int permission;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci) {
        // For example, 1 selects CAMERA, while 11 or -1 falls outside the 11 values, so nothing
        // happens.
        if (permission >= 0 && permission < PERMISSIONS.values().length) {
            bci.getCallInterface().requestPermission(PERMISSIONS.values()[permission], new Callback<Boolean>() {
                @Override
                public void callback(Boolean granted) {
                    injectJavascript(bci, callback, Collections.singletonMap("granted", granted));
                }
            });
        }
    }

    /**
     * In the order of PermissionManager.PERMISSIONS: getValue() is the index there.
     */
    public enum PERMISSIONS {
        CALENDAR, CAMERA, CONTACTS, LOCATION, PHONE, SENSORS, SMS, STORAGE, MICROPHONE, PHOTO, ZIMO_BLE;

        public int getValue() {
            return ordinal();
        }
    }
}
