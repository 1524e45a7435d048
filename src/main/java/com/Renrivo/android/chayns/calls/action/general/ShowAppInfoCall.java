/*
 * Asks the call interface to show the app info; nothing is answered to the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Opens the system settings of the app.
 */
public class ShowAppInfoCall extends BaseChaynsCall {

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().showAppInfo();
	}
}
