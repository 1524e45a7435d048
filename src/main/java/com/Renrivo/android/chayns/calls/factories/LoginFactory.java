/*
 * Declares two boolean login-state queries, four requests that report success as a Boolean through
 * a Callback, and an access-token listener that registerAccessTokenChange sets and the
 * argument-free unregisterAccessTokenChange removes.
 */
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;

import java.util.ArrayList;

/**
 * Login calls (TobitLoginCall, TobitWebTokenLoginCall, AccessTokenChangeCall, AuthProvidersLoginCall).
 */
public interface LoginFactory {

    boolean isLoggedIn();

    boolean isFBLoggedIn();

    void login(String pictureSize, Callback<Boolean> callback);

    void webTokenLogin(String token, Callback<Boolean> callback);

    void facebookLogin(String pictureSize, ArrayList<String> permissions, Callback<Boolean> callback);

    void requestPermissions(String pictureSize, ArrayList<String> permissions, Callback<Boolean> callback);

    void registerAccessTokenChange(Callback<GlobalInformation> callback);

    void unregisterAccessTokenChange();

    /**
     * Unlike the other requests, the callback comes before the extra argument here, and its result
     * is typed only as Object.
     */
    void authProviderLogin(AuthProvidersLoginCall.AuthProvider provider, Callback<Object> callback, String[] scope);
}
