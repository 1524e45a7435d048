package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Tells the page of each change of the network: its type (NetworkUtils.NETWORK_TYPE) and whether it is connected.
 */
public class RegisterNetworkListenerCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Stays registered; each change answers callback with the network object as given.
		_requestHandler.getCallInterface().registerNetworkListener(new Callback<Object>() {
			@Override
			public void callback(final Object network) {
				injectJavascript(_requestHandler, callback, network);
			}
		});
	}
}
