package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Hands the page the person id of each NFC card the device reads (the card's RFID while its person is unknown).
 */
public class NFCPersonIdCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Stays registered: each card read answers callback with its id as a plain string.
		_requestHandler.getCallInterface().registerNFCPersonId(new Callback<String>() {
			@Override
			public void callback(final String personId) {
				injectJavascript(_requestHandler, callback, personId);
			}
		});
	}
}
