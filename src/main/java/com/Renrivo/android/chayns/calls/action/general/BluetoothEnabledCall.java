/*
 * Reports to the page whether Bluetooth is enabled. The state is read synchronously and passed to
 * the named callback in an object with a single enabled flag.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

public class BluetoothEnabledCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Without a callback there is no one to answer, so the Bluetooth state is not read at all.
		if (callback != null) {
			boolean enabled = bci.getCallInterface().isBluetoothEnabled();
			injectJavascript(bci, callback, new BluetoothEnabledCallResponse(enabled));
		}
	}

	private class BluetoothEnabledCallResponse {
		@SuppressWarnings("unused")
		private boolean enabled;

		public BluetoothEnabledCallResponse(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
