/*
 * Starts a login through the call interface, as a plain login when no Facebook permissions are
 * requested, or a Facebook login or permission request otherwise. Each path's Boolean result is
 * turned by fireCallback into a state number and injected into the JavaScript callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class TobitLoginCall extends BaseChaynsCall
{
    private ArrayList<String> fbPermissions;
    private ArrayList<String> urlParams;
    private String callback;

    @Override
    public void call(final BaseCallsInterface bci)
    {
        String pictureSize = null;
        // The first URL parameter, when present and non-empty, is passed on as the picture size to
        // all three login routes.
        if (urlParams != null && urlParams.size() > 0 && urlParams.get(0) != null && urlParams.get(0).length() > 0) {
            pictureSize = urlParams.get(0);
        }

        // When already logged in with no permissions requested, this is the only response: each
        // branch below needs either a logged-out user or a non-empty permission list.
        if (callback != null && bci.getCallInterface().isLoggedIn() && (fbPermissions == null || fbPermissions.size() == 0)) {
            injectJavascript(bci, callback, new TobitLoginCallResponse(STATES.ALREADY_LOGGED_IN.ordinal()));
        }
        if (!bci.getCallInterface().isLoggedIn() && (fbPermissions == null || fbPermissions.size() == 0)) {
            bci.getCallInterface().login(pictureSize, new Callback<Boolean>()
            {
                @Override
                public void callback(Boolean data)
                {
                    fireCallback(bci, data);
                }
            });
        } else if (!bci.getCallInterface().isFBLoggedIn() && fbPermissions != null && fbPermissions.size() > 0) {
            bci.getCallInterface().facebookLogin(pictureSize, fbPermissions, new Callback<Boolean>()
            {
                @Override
                public void callback(Boolean data)
                {
                    fireCallback(bci, data);
                }
            });
        } else if (bci.getCallInterface().isFBLoggedIn() && fbPermissions != null && fbPermissions.size() > 0) {
            bci.getCallInterface().requestPermissions(pictureSize, fbPermissions, new Callback<Boolean>()
            {
                @Override
                public void callback(Boolean data)
                {
                    fireCallback(bci, data);
                }
            });
        }
    }

    private void fireCallback(BaseCallsInterface bci, Boolean data)
    {
        // A null or false result is reported as CANCEL; on success the Facebook state wins
        // whenever a Facebook session exists, otherwise TOBIT.
        if (data == null || !data) {
            injectJavascript(bci, callback, new TobitLoginCallResponse(STATES.CANCEL.ordinal()));
        } else {
            if (bci.getCallInterface().isFBLoggedIn()) {
                injectJavascript(bci, callback, new TobitLoginCallResponse(STATES.FACEBOOK.ordinal()));
            } else {
                injectJavascript(bci, callback, new TobitLoginCallResponse(STATES.TOBIT.ordinal()));
            }
        }
    }

    /**
     * Responses carry the ordinal, so the constant order fixes the values: FACEBOOK 0, TOBIT 1,
     * CANCEL 2, ALREADY_LOGGED_IN 3.
     */
    public enum STATES
    {
        FACEBOOK,
        TOBIT,
        CANCEL,
        ALREADY_LOGGED_IN
    }

    private class TobitLoginCallResponse
    {
        private int loginState;

        public TobitLoginCallResponse(int loginState)
        {
            this.loginState = loginState;
        }
    }

}
