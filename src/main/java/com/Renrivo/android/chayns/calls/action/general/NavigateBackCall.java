/*
 * Runs the call interface's back-key handling directly; no answer goes to the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Goes back as the back key does.
 */
public class NavigateBackCall extends BaseChaynsCall {

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().onBackButtonPressed();
	}
}
