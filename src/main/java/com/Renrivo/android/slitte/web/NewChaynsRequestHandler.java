package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.net.Uri;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.GeneralCallsInterface;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

/**
 * Runs the chayns calls a page sends as a URL, {@code chayns://chaynscall?action=<General number>&value=<JSON>} (or
 * {@code slitte://chaynscall?…}), with the calls of the web view, as its JavaScript bridge would.
 */
public class NewChaynsRequestHandler extends BaseCallsInterface {

    private static final String TAG = NewChaynsRequestHandler.class.getName();

    public NewChaynsRequestHandler(Activity activity, ChaynsWebView webView) {
        // The web view's calls must be a ChaynsCallsImpl whose bridge is already registered.
        // Otherwise the cast throws or the call interface is null.
        super(((ChaynsCallsImpl) webView.getChaynsCalls()).getCallInterface(), webView.getChaynsCalls());
    }

    /**
     * @return false if the call is refused: no action number, unknown action, or a value not fitting the call
     */
    public boolean chaynsCall(String url) {
        Uri uri = Uri.parse(url);
        // The value is returned with its percent-encoding decoded.
        String action = uri.getQueryParameter("action");
        Log.v(TAG, "chaynsCall", new LogData().add("action", action));
        try {
            // Surrounding spaces are trimmed, so " 52 " runs call 52. A missing action returns
            // false, and text that is not a number ends in the catch below.
            return action != null && runCall(GeneralCallsInterface.getCallClass(Integer.parseInt(action.trim())), uri.getQueryParameter("value"));
        } catch (NumberFormatException e) {
            Log.w(TAG, "chaynsCall refused: no action number", new LogData().add("action", action));
            return false;
        }
    }
}
