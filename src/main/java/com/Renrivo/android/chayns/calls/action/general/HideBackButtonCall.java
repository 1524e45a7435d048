package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * The back key goes back in the app again (undoes ShowBackButtonCall).
 */
public class HideBackButtonCall extends BaseChaynsCall {

	@Override
	public void call(BaseCallsInterface bci) {
		// Takes no parameters and answers nothing; ShowBackButtonCall registers the callback
		// again.
		bci.getCallInterface().unregisterBackButtonClick();
	}
}
