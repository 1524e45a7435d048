/*
 * Carries a provider login result. Provider and token are fixed at construction, while
 * authorization code, redirect URI, error and login state are filled in afterwards through setters
 * and stay null until then.
 */
package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;

/**
 * Result of a login with an auth provider (AuthProvidersLoginCall).
 */
public class AuthLoginResponse {

    private AuthProvidersLoginCall.AuthProvider provider;
    private String token;
    private String authorizationCode;
    private String redirectURI;
    private String error;
    /**
     * Boxed so that not set means null. setLoginState takes an int, so once set it cannot go back
     * to null, and unboxing getLoginState's result before any set throws NullPointerException.
     */
    private Integer loginState;

    public AuthLoginResponse(AuthProvidersLoginCall.AuthProvider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public AuthProvidersLoginCall.AuthProvider getProvider() {
        return provider;
    }

    public String getToken() {
        return token;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getRedirectURI() {
        return redirectURI;
    }

    public void setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Integer getLoginState() {
        return loginState;
    }

    public void setLoginState(int loginState) {
        this.loginState = loginState;
    }
}
