package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Opens an internal screen of the app by its index in SlitteActivity.ACTIVITIES (0 settings, 1 notification settings).
 */
public class StartInternalActivityCall extends BaseChaynsCall {

	@JSONRequired
	private int activityId;

	@Override
	public void call(BaseCallsInterface bci) {
		// The index is passed on unchecked. Its valid range is that of SlitteActivity.ACTIVITIES.
		bci.getCallInterface().startInternalActivity(activityId);
	}
}
