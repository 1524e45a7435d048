/*
 * Registers with the call interface for NFC RFID reads. Whenever its Callback delivers an RFID
 * string, that string goes unwrapped to the page's callback through injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Hands the page the RFID of each NFC card the device reads.
 */
public class NFCRfidCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		_requestHandler.getCallInterface().registerNFCRfid(new Callback<String>() {
			@Override
			public void callback(final String rfid) {
				// The plain string is answered, not an object wrapping it.
				injectJavascript(_requestHandler, callback, rfid);
			}
		});
	}
}
