/*
 * Reads whether pull-to-refresh is enabled and answers the page's callback at once with an
 * IsPTREnabledCallResponse that wraps that flag.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;

/**
 * Answers whether the tapp's pull-to-refresh is on.
 */
public class IsPTREnabledCall extends BaseChaynsCall {

	@JSONRequired
	private String callback;

	@Override
	public void call(BaseCallsInterface bci) {
		injectJavascript(bci, callback, new IsPTREnabledCallResponse(bci.getCallInterface().isPTREnabled()));
	}

	/**
	 * An inner class, not static, so each instance is tied to the enclosing call; enabled is its
	 * only field.
	 */
	private class IsPTREnabledCallResponse {
		@SuppressWarnings("unused")
		private boolean enabled;

		public IsPTREnabledCallResponse(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
