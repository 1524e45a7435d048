package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.data.BleAccessPoint;
import com.Renrivo.android.chayns.calls.data.BleResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import bledevices.BleWifiSetup;

/**
 * The Bluetooth calls of a web view: whether Bluetooth is on, and the Wi-Fi setup of a BLE device (stand-in
 * stubs/sdk/bledevices), whose states go to the page as they come.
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
        BleWifiSetup.connect(webView.getActivity().getApplicationContext(), setupKey, ssid, security, key,
                state -> callback.callback(new BleResult(state, state == BleWifiSetup.CONNECTED ? new BleAccessPoint(ssid, security) : null)));
    }
}
