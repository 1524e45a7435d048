package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Each change of the admin switch answers callback with the switch state (1 admin mode, 0 user mode) instead of
 * reloading the tapp; without callback, that ends.
 */
public class SetAdminSwitchCallbackCall extends BaseChaynsCall {

	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Without callback, null is handed on, which ends the override.
		bci.getCallInterface().registerSetAdminSwitch(callback == null ? null : new Callback<Integer>() {
			@Override
			public void callback(Integer data) {
				// data is 1 for admin mode, 0 for user mode.
				injectJavascript(bci, callback, data);
			}
		});
	}
}
