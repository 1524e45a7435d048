package com.Renrivo.android.chayns.calls.data;

/**
 * The Wi-Fi access point a BLE device was connected to (BleWifiConnectCall).
 */
public class BleAccessPoint {

    private String ssid;
    /**
     * This is a plain int, passed through as received.
     */
    private int security;

    public BleAccessPoint(String ssid, int security) {
        this.ssid = ssid;
        this.security = security;
    }
}
