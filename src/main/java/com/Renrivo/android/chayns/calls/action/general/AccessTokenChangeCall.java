/*
 * Turns access-token change notifications for the page on or off. When enabled with a callback
 * name, it registers a listener that forwards each GlobalInformation to that JS function; when
 * disabled, it unregisters the listener.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;

public class AccessTokenChangeCall extends BaseChaynsCall {

	@SuppressWarnings("unused")
	private boolean enabled;
	@JSONRequired
	@SuppressWarnings("unused")
	private String callback;

	@Override
	public void call(final BaseCallsInterface _requestHandler) {
		// When enabled but no callback is given, nothing happens; when disabled, the callback
		// value is ignored.
		if (enabled) {
			if (callback != null) {
				_requestHandler.getCallInterface().registerAccessTokenChange(new Callback<GlobalInformation>() {
					@Override
					public void callback(final GlobalInformation information) {
						injectJavascript(_requestHandler, callback, information);
					}
				});
			}
		} else {
			_requestHandler.getCallInterface().unregisterAccessTokenChange();
		}
	}
}
