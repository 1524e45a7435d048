package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * The back key goes to the page: each press answers callback instead of going back.
 */
public class ShowBackButtonCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		// Stays registered until HideBackButtonCall; every back press answers callback with no
		// data.
		bci.getCallInterface().registerBackButtonClick(new Callback<Void>() {
			@Override
			public void callback(Void data) {
				injectJavascript(bci, callback, null);
			}
		});
	}
}
