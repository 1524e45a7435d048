/*
 * Checks or requests location permission through geoLocationRequest, passing showAppInfo along.
 * The granted result is sent to the page callback as an object whose only field is enabled.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class CheckGeoLocationPermissionCall extends BaseChaynsCall {

	@JSONRequired
	@SuppressWarnings("unused")
	private boolean showAppInfo;
	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		_requestHandler.getCallInterface().geoLocationRequest(showAppInfo, new Callback<Boolean>() {
			@Override
			public void callback(final Boolean granted) {
				// granted is unboxed into the boolean constructor parameter, so a null Boolean
				// from the call interface would throw a NullPointerException.
				injectJavascript(_requestHandler, callback, new CheckGeoLocationCallResponse(granted));
			}
		});
	}

	private class CheckGeoLocationCallResponse {
		@SuppressWarnings("unused")
		private boolean enabled;

		public CheckGeoLocationCallResponse(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
