/*
 * Shows the caption button with the given title through the call interface. When the interface
 * calls back, the page's callback is answered with null data.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * Shows the caption button of the tapp with buttonTitle; a tap answers callback.
 */
public class ShowCaptionButtonCall extends BaseChaynsCall {

	@JSONRequired
	private String buttonTitle;
	/**
	 * Optional, unlike buttonTitle; even a null name is passed on to injectJavascript when the
	 * Callback fires.
	 */
	private String callback;

	@Override
	public void call(final BaseCallsInterface bci) {
		bci.getCallInterface().showCaptionButton(buttonTitle, new Callback<Void>() {
			@Override
			public void callback(Void data) {
				injectJavascript(bci, callback, null);
			}
		});
	}
}
