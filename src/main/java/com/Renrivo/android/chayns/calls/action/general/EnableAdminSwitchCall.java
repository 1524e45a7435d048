package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Switches the admin mode on or off, as the admin switch does.
 */
public class EnableAdminSwitchCall extends BaseChaynsCall {

	/**
	 * The flag is required, so a missing key cannot switch admin mode off through Java's default
	 * false.
	 */
	@JSONRequired
	private boolean isEnabled;

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().enableAdminSwitch(isEnabled);
	}
}
