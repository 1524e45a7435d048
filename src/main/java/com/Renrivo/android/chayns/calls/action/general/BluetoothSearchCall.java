package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Searches for Bluetooth devices: the page gets each device found ({name, address, rssi}), or the error that ends the search.
 */
public class BluetoothSearchCall extends BaseChaynsCall {

	/**
	 * The field is only filled from the JSON and read inside the anonymous callback, hence the
	 * unused warning.
	 */
	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Every device found, and the ending error, go to this same page function.
		_requestHandler.getCallInterface().bluetoothSearch(new Callback<Object>() {
			@Override
			public void callback(final Object device) {
				injectJavascript(_requestHandler, callback, device);
			}
		});
	}
}
