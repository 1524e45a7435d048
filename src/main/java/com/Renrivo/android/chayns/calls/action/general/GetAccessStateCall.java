/*
 * Reads PermissionManager's states for the requested permission groups of the page's activity and
 * sends them at once, within the same call, under the required callback name.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.ArrayList;

/**
 * Answers the access state (a PermissionStatus value) of each permission group asked for ("ble", "location"; all when
 * none is given).
 */
public class GetAccessStateCall extends BaseChaynsCall {

    private ArrayList<String> fields;
    @JSONRequired
    private String callback;

    @Override
    public void call(BaseCallsInterface bci) {
        // The cast to IChaynsWebView is how the activity is reached, so the bridge's web view must
        // be of that type. A null fields becomes an empty list, which asks for all groups.
        injectJavascript(bci, callback, PermissionManager.getPermissionStates(((IChaynsWebView) bci.getWebView()).getActivity(),
                fields != null ? fields : new ArrayList<String>()));
    }

    public enum PermissionStatus {
        /**
         * The numbers are set explicitly rather than taken from ordinal(), so reordering the
         * constants keeps the values the page sees.
         */
        GRANTED(0), NOT_GRANTED(1), SHOULD_NOT_REQUEST(2);

        private int value;

        PermissionStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
