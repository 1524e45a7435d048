package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Shows (state true) or hides the title image above the tapp.
 */
public class ToggleTitleImageCall extends BaseChaynsCall {

	@JSONRequired
	private boolean state;

	@Override
	public void call(BaseCallsInterface bci) {
		// The requested state is passed as is. This class keeps no state of its own.
		bci.getCallInterface().toggleTitleImage(state);
	}
}
