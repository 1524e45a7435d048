package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Keeps the screen on while the tapp is shown, or not.
 */
public class DisplayOnCall extends BaseChaynsCall {

	/**
	 * The flag is required, so a missing key refuses the call instead of turning keep-screen-on
	 * off with false.
	 */
	@JSONRequired
	private boolean keepScreenOn;

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().setKeepScreenOn(keepScreenOn);
	}
}
