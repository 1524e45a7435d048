/*
 * Hides the tapp's caption button through the call interface and sends no answer to the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Hides the caption button of the tapp.
 */
public class HideCaptionButtonCall extends BaseChaynsCall {

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().hideCaptionButton();
	}
}
