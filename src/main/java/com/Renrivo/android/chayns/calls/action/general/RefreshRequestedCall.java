package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * A reload of the tapp (its bottom tab tapped again in the chayns app, the main screen's reload after the login)
 * answers callback instead of reloading the page; without callback, the tapp reloads again.
 */
public class RefreshRequestedCall extends BaseChaynsCall {

	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Without callback, null is handed on, which ends the override and lets the tapp reload.
		bci.getCallInterface().registerRefreshRequest(callback == null ? null : new Callback<Void>() {
			@Override
			public void callback(Void data) {
				injectJavascript(bci, callback, null);
			}
		});
	}
}
