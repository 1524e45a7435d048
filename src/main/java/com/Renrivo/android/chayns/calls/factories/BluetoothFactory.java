package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Bluetooth calls (BluetoothEnabledCall, BleWifiConnectCall, BluetoothSearchCall).
 */
public interface BluetoothFactory {

    /**
     * This answers synchronously. The other methods report through callbacks typed Object, because
     * each delivers more than one kind of value.
     */
    boolean isBluetoothEnabled();

    /**
     * @param callback receives a {@link com.Renrivo.android.chayns.calls.data.BleResult} for each state of the connection
     */
    void bleConnectWifi(String setupKey, String ssid, int security, String key, String username, String password, Callback<Object> callback);

    /**
     * Starts the Bluetooth search.
     *
     * @param callback receives each device found ({name, address, rssi}), or the error that ends the search
     */
    void bluetoothSearch(Callback<Object> callback);
}
