/*
 * Asks a Bluetooth device to join a Wi-Fi network with credentials supplied by the page. Each
 * connection result is reported to the page callback as a status code plus an access point.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BleAccessPoint;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BleWifiConnectCall extends BaseChaynsCall {

    @JSONRequired
    private String setupKey;
    @JSONRequired
    private String ssid;
    /**
     * Primitive int, so an omitted security value becomes 0.
     */
    private int security;
    private String key;
    private String username;
    private String password;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Only ssid is checked; a missing setupKey or callback is still passed on.
        if (ssid != null) {
            _requestHandler.getCallInterface().bleConnectWifi(setupKey, ssid, security, key, username, password,
                    new Callback<Object>() {
                        @Override
                        public void callback(Object data) {
                            // The data is cast to BleResult before wrapping; data of another type
                            // would throw a ClassCastException.
                            injectJavascript(_requestHandler, callback, new BleConnectWifiCallResponse((BleResult) data));
                        }
                    });
        }
    }

    private class BleConnectWifiCallResponse {
        private int status;
        private BleAccessPoint accessPoint;

        public BleConnectWifiCallResponse(BleResult result) {
            this.status = result.getResult();
            this.accessPoint = result.getAccessPoint();
        }
    }

    /**
     * Values do not follow declaration order: CONNECTED is 5 although it is declared third. Look
     * codes up by getValue(), never by ordinal().
     */
    public enum WifiStatus {
        SCANNING(1), CONNECTING(2), CONNECTED(5), AUTHENTICATING(3), OBTAINING_IPADDR(4), DISCONNECTED(8);

        private int value;

        WifiStatus(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
