/*
 * Passes the required token to the call interface's webTokenLogin. The Boolean it calls back with
 * is turned into a TobitLoginCall state, and that state's ordinal is sent to the page's callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

/**
 * TOBIT_WEBTOKEN_LOGIN: the login page hands over the token it signed in with; answers the login state as
 * TobitLoginCall does (TOBIT, else CANCEL).
 */
public class TobitWebTokenLoginCall extends BaseChaynsCall {

    @JSONRequired
    @SuppressWarnings("unused")
    private String token;
    @SuppressWarnings("unused")
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        _requestHandler.getCallInterface().webTokenLogin(token, new Callback<Boolean>() {
            @Override
            public void callback(Boolean data) {
                // A null result counts as failure instead of throwing on unboxing: true gives
                // TOBIT, while false or null give CANCEL.
                TobitLoginCall.STATES state = data != null && data ? TobitLoginCall.STATES.TOBIT : TobitLoginCall.STATES.CANCEL;
                injectJavascript(_requestHandler, callback, new TobitWebTokenLoginCallResponse(state.ordinal()));
            }
        });
    }

    private class TobitWebTokenLoginCallResponse {
        /**
         * Holds the ordinal of a TobitLoginCall.STATES constant, so reordering that enum changes
         * the number the page receives.
         */
        private int loginState;

        public TobitWebTokenLoginCallResponse(int loginState) {
            this.loginState = loginState;
        }
    }
}
