/*
 * Forwards status, timeOut and text to the call interface's showWaitCursor and sends no answer to
 * the page.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Shows (status true) or hides the wait cursor.
 */
public class ShowWaitCursorCall extends BaseChaynsCall {

	@JSONRequired
	private boolean status;
	/**
	 * Boxed, so it is null unless set and is then passed on as null.
	 */
	private Long timeOut;
	private String text;

	@Override
	public void call(BaseCallsInterface bci) {
		bci.getCallInterface().showWaitCursor(status, timeOut, text);
	}
}
