package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.chayns.calls.data.BleAccessPoint;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.google.gson.JsonParser;

import bledevices.BleWifiSetup;

/**
 * The Bluetooth calls of a web view: whether Bluetooth is on, the search for devices, and the Wi-Fi setup of a BLE
 * device (stand-in stubs/sdk/bledevices), whose states go to the page as they come.
 */
public class ChaynsBluetoothFactory implements BluetoothFactory {

    private final IChaynsWebView webView;

    public ChaynsBluetoothFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return BluetoothManager.getInstance().isBluetoothEnabled();
    }

    @Override
    public void bleConnectWifi(String setupKey, final String ssid, final int security, String key, String username, String password, final Callback<Object> callback) {
        // Only the CONNECTED state carries the access point, built from the SSID and security
        // asked for. Every other state reaches the page with null, one callback per state as it
        // comes.
        BleWifiSetup.connect(webView.getActivity().getApplicationContext(), setupKey, ssid, security, key,
                state -> callback.callback(new BleResult(state, state == BleWifiSetup.CONNECTED ? new BleAccessPoint(ssid, security) : null)));
    }

    /**
     * Starts the classic Bluetooth scan (BluetoothManagerOld); the web view hands each device found, or the error that
     * ends the scan, to BLUETOOTH.
     */
    @Override
    public void bluetoothSearch(final Callback<Object> callback) {
        // The callback is set before the scan starts, so a device found at once already has a
        // receiver. A device goes to the page as a JSON tree built from its own toJSON. Anything
        // else, such as the error that ends the scan, goes unchanged.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, (IValueCallback<Object>) found -> callback.callback(found instanceof OnBluetoothDeviceFoundEvent.Device
                ? JsonParser.parseString(((OnBluetoothDeviceFoundEvent.Device) found).toJSON().toString()) : found));
        webView.enableBluetoothScan(true);
    }
}
