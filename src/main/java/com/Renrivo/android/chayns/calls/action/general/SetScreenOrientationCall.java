package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.ChaynsCalls;

/**
 * Sets the screen orientation (an ActivityInfo.SCREEN_ORIENTATION_ value) for the page; the orientation it had before
 * is saved, and comes back when the web view resets the page (reloaded or left). Answers callback with the orientation.
 */
public class SetScreenOrientationCall extends BaseChaynsCall {

	private Integer orientation;
	private String callback;

	@Override
	public void call(BaseCallsInterface bci) {
		ChaynsCalls calls = bci.getCallInterface();
		if (orientation != null) {
			// -2 marks that nothing is saved; only the first call saves, so repeated calls keep
			// the orientation from before the first.
			if (calls.getSavedScreenOrientation() == -2) { // none saved
				calls.saveScreenOrientation(calls.getScreenOrientation());
			}
			calls.setScreenOrientation(orientation);
		}
		// Also answers when orientation is null, so the page can read the current orientation
		// without changing it.
		injectJavascript(bci, callback, new SetScreenOrientationCallResponse(calls.getScreenOrientation()));
	}

	private class SetScreenOrientationCallResponse {
		@SuppressWarnings("unused")
		private int orientation;

		public SetScreenOrientationCallResponse(int orientation) {
			this.orientation = orientation;
		}
	}
}
