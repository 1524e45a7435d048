/*
 * Starts a login with an external auth provider chosen by index and returns the outcome to a page
 * callback. call() maps the integer provider onto AuthProvider and hands the optional scope array
 * to authProviderLogin. When the result arrives, it converts the AuthLoginResponse into a flat
 * response object that is serialised for the JS callback.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse;
import com.Renrivo.android.chayns.calls.data.Callback;

public class AuthProvidersLoginCall extends BaseChaynsCall {

    private String[] scope;
    @JSONRequired
    @SuppressWarnings("unused")
    private int provider;
    @JSONRequired
    @SuppressWarnings("unused")
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Looks the provider up by declaration order, so provider 7 selects Apple. Negative or
        // too-large values start no login and send no callback.
        if (provider >= 0 && provider < AuthProvider.values().length) {
            _requestHandler.getCallInterface().authProviderLogin(AuthProvider.values()[provider], new Callback<Object>() {
                @Override
                public void callback(Object data) {
                    // The callback data is cast to AuthLoginResponse; data of any other type would
                    // throw a ClassCastException here.
                    injectJavascript(_requestHandler, callback, new AuthProvidersLoginCallResponse((AuthLoginResponse) data));
                }
            }, scope);
        }
    }

    /**
     * Shape of the JSON sent to the page; provider is sent as its numeric value, not as the enum
     * name.
     */
    private class AuthProvidersLoginCallResponse {
        private String token;
        private int provider;
        private String authorizationCode;
        private String redirectURI;
        private String error;
        private Integer loginState; //0=EsLoginSuccessful, 1=EsLoginCanceled, 2=EsLoginError

        public AuthProvidersLoginCallResponse(AuthLoginResponse response) {
            this.token = response.getToken();
            this.provider = response.getProvider().getValue();
            this.authorizationCode = response.getAuthorizationCode();
            this.redirectURI = response.getRedirectURI();
            this.error = response.getError();
            this.loginState = response.getLoginState();
        }
    }

    /**
     * Declaration order must match the numeric values, because call() selects a provider by
     * position while responses report getValue().
     */
    public enum AuthProvider {
        Facebook(0),
        Google(1),
        Azure(2),
        Amazon(3),
        Instagram(4),
        Twitter(5),
        Paypal(6),
        Apple(7);

        private int value;

        AuthProvider(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LoginStates {
        Successful (0),
        Canceled (1),
        Error (2);

        private int value;

        LoginStates(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
