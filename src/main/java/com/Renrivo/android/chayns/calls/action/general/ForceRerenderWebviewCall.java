/*
 * Asks the call interface to redraw the web view; the call reads no JSON fields and sends nothing
 * back.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Draws the web view anew.
 */
public class ForceRerenderWebviewCall extends BaseChaynsCall {

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().forceRerenderWebview();
	}
}
