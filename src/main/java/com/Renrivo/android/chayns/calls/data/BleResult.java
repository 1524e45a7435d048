package com.Renrivo.android.chayns.calls.data;

/**
 * State of a BLE device's Wi-Fi connection (a BleWifiConnectCall.WifiStatus value) and its access point.
 */
public class BleResult {

    /**
     * This is a WifiStatus value held as an int, not the enum.
     */
    private int result;
    private BleAccessPoint accessPoint;

    public BleResult(int result, BleAccessPoint accessPoint) {
        this.result = result;
        this.accessPoint = accessPoint;
    }

    public int getResult() {
        return result;
    }

    public BleAccessPoint getAccessPoint() {
        return accessPoint;
    }
}
