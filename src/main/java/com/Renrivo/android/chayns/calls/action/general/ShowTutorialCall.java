package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * The chayns app's tutorial: the QR scanner's handle bounces every tutorialId ms (0 stops it), insets shows or hides
 * the hint that there are no sites yet.
 */
public class ShowTutorialCall extends BaseChaynsCall {

	/**
	 * These are boxed types, so an omitted value can reach showTutorial as null rather than 0 or
	 * false.
	 */
	private Long tutorialId;
	private Boolean insets;

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().showTutorial(tutorialId, insets);
	}
}
