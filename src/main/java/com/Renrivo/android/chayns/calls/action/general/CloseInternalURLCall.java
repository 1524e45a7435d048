/*
 * Closes the current view and hands over whichever close value the page sent, wrapped in
 * CloseInternalURLCallData.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

public class CloseInternalURLCall extends BaseChaynsCall {

	private Object closeParam;
	private Object closeParams;

	@Override
	public void call(BaseCallsInterface bci) {
		// Chooses closeParam if present, else closeParams, else null. For example, closeParam 5
		// with closeParams "x" closes the view with data 5.
		if (closeParam == null && closeParams == null) {
			bci.getCallInterface().closeCurrentView(new CloseInternalURLCallData(null));
		} else {
			if (closeParam != null) {
				bci.getCallInterface().closeCurrentView(new CloseInternalURLCallData(closeParam));
			} else {
				bci.getCallInterface().closeCurrentView(new CloseInternalURLCallData(closeParams));
			}
		}
	}

	public static class CloseInternalURLCallData {
		private Object data;

		public CloseInternalURLCallData(Object data) {
			this.data = data;
		}

		@SuppressWarnings("unused")
		public Object getData() {
			return this.data;
		}
	}
}
