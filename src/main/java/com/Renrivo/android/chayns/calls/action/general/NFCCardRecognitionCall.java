/*
 * Registers a listener for NFC card recognition with the call interface. The Boolean it reports is
 * wrapped in an NFCCardRecognitionResponse and handed to the page's callback through
 * injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Tells the page when an NFC card is recognized ({connected}).
 */
public class NFCCardRecognitionCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		_requestHandler.getCallInterface().registerNFCCardRecognition(new Callback<Boolean>() {
			@Override
			public void callback(final Boolean connected) {
				// connected must not be null here, because it is unboxed into the constructor's
				// boolean parameter.
				injectJavascript(_requestHandler, callback, new NFCCardRecognitionResponse(connected));
			}
		});
	}

	private class NFCCardRecognitionResponse {
		@SuppressWarnings("unused")
		private boolean connected;

		public NFCCardRecognitionResponse(boolean connected) {
			this.connected = connected;
		}
	}
}
