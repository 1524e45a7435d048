/*
 * Starts or stops a screen blink pattern and reports touches back to the page. The enabled flag
 * and the pattern list go to startScreenBlinker. Each BlinkerTouchResult is converted into an
 * enabled flag plus a touch point for the callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import android.graphics.Point;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.BlinkerTouchResult;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class ScreenBlinkerCall extends BaseChaynsCall {

	private boolean enabled;
	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;
	/**
	 * Passed through untouched; stays null when the request omits it.
	 */
	private ArrayList<Integer> pattern;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// Without a callback nothing is sent to the call interface, even when enabled is false.
		if (callback != null) {
			_requestHandler.getCallInterface().startScreenBlinker(enabled, pattern, new Callback<Object>() {
				@Override
				public void callback(Object data) {
					// The data is cast to BlinkerTouchResult; data of another type would throw a
					// ClassCastException.
					injectJavascript(_requestHandler, callback, new ScreenBlinkerCallResponse((BlinkerTouchResult) data));
				}
			});
		}
	}

	private class ScreenBlinkerCallResponse {
		@SuppressWarnings("unused")
		private boolean enabled;
		@SuppressWarnings("unused")
		private Point touchPoint;

		public ScreenBlinkerCallResponse(BlinkerTouchResult result) {
			this.enabled = result.isEnabled();
			this.touchPoint = result.getTouchPoint();
		}
	}
}
