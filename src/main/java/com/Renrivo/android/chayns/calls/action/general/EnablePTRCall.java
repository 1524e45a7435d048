/*
 * Passes the page's required enable flag to the call interface's enablePTR and sends nothing back.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Turns the tapp's pull-to-refresh on or off.
 */
public class EnablePTRCall extends BaseChaynsCall {

	/**
	 * Required on a primitive, so a missing key refuses the call rather than reading as false.
	 */
	@JSONRequired
	private boolean enable;

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().enablePTR(enable);
	}
}
