/*
 * Routes a web view's login calls to LoginManager. Each call that expects an answer first stores
 * the page's callback on the web view under a ChaynsWebViewCallback key and only then starts the
 * login, so the web view has a callback to hand the result to when it arrives. login,
 * webTokenLogin and facebookLogin share the LOGIN key, so a later call replaces the callback of an
 * earlier one still waiting. Access token changes are only registered and removed here.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.data.GlobalInformation;
import com.Renrivo.android.chayns.calls.factories.LoginFactory;
import com.Renrivo.android.sdk.login.LoginTypes;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The login calls of a web view, through LoginManager: the login screen answers LOGIN (ChaynsWebView's
 * OnLoggedInEvent), the Facebook permissions REQUEST_PERMISSION, a changed web token ACCESS_TOKEN_CHANGE.
 */
public class ChaynsLoginFactory implements LoginFactory {

    private final IChaynsWebView webView;

    public ChaynsLoginFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean isLoggedIn() {
        return LoginManager.getInstance().isLoggedIn();
    }

    @Override
    public boolean isFBLoggedIn() {
        return LoginManager.getInstance().isFBLoggedIn();
    }

    @Override
    public void login(String pictureSize, final Callback<Boolean> callback) {
        // The picture size is kept on the web view for the login that follows.
        webView.setTobitLoginExtraParams(pictureSize);
        // This is set before the login starts so that an early answer still finds the callback.
        webView.setCallback(ChaynsWebViewCallback.LOGIN, (IValueCallback<Boolean>) callback::callback);
        // This passes false where facebookLogin passes true, with no provider or permissions.
        LoginManager.getInstance().login(webView.getActivity(), false);
    }

    /**
     * The login page's token: the session opens with it; the page is answered as LOGIN is, and the login screen
     * closes once logged in (as after a login with name and password).
     */
    @Override
    public void webTokenLogin(String token, final Callback<Boolean> callback) {
        // The wrapper first answers the page. It closes the screen only when the login succeeded
        // and the web view sits in a TobitLoginActivity; in any other activity only the page is
        // answered.
        webView.setCallback(ChaynsWebViewCallback.LOGIN, (IValueCallback<Boolean>) loggedIn -> {
            callback.callback(loggedIn);
            if (loggedIn && webView.getActivity() instanceof TobitLoginActivity) {
                ((TobitLoginActivity) webView.getActivity()).closeActivity();
            }
        });
        // The session opens only after the LOGIN callback is in place, so its result can reach the
        // page.
        LoginManager.getInstance().openTobitSession(token);
    }

    @Override
    public void facebookLogin(String pictureSize, ArrayList<String> permissions, final Callback<Boolean> callback) {
        webView.setTobitLoginExtraParams(pictureSize);
        // The permissions are stored on the web view and are also handed to LoginManager for this
        // login.
        webView.setFBPermissions(permissions);
        webView.setCallback(ChaynsWebViewCallback.LOGIN, (IValueCallback<Boolean>) callback::callback);
        LoginManager.getInstance().login(webView.getActivity(), true, LoginTypes.Facebook, permissions);
    }

    @Override
    public void requestPermissions(String pictureSize, ArrayList<String> permissions, final Callback<Boolean> callback) {
        webView.setFBPermissions(permissions);
        webView.setCallback(ChaynsWebViewCallback.REQUEST_PERMISSION, (IValueCallback<Boolean>) callback::callback);
        // The web view's Facebook callback manager receives the result, which the web view then
        // passes to REQUEST_PERMISSION.
        LoginManager.getInstance().requestPermissions(webView.getActivity(), webView.getFacebookCallbackManager(), permissions);
    }

    @Override
    public void registerAccessTokenChange(final Callback<GlobalInformation> callback) {
        // Registering only stores the callback; the web view invokes it on each token change until
        // it is unregistered.
        webView.setCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, (IValueCallback<GlobalInformation>) callback::callback);
    }

    @Override
    public void unregisterAccessTokenChange() {
        webView.removeCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE);
    }

    /**
     * Facebook asks for the scope as permissions (silent connect); the other providers sign in through LoginManager.
     */
    @Override
    public void authProviderLogin(AuthProvidersLoginCall.AuthProvider provider, Callback<Object> callback, String[] scope) {
        if (provider == AuthProvidersLoginCall.AuthProvider.Facebook) {
            // The scope array is copied into a mutable list; a null scope is passed on as null.
            LoginManager.getInstance().silentFacebookConnect(webView.getActivity(), webView.getFacebookCallbackManager(),
                    scope != null ? new ArrayList<>(Arrays.asList(scope)) : null, callback);
        } else {
            // Other providers get the page's callback directly, and the scope is not passed on.
            LoginManager.getInstance().authProviderLogin(webView.getActivity(), provider, callback);
        }
    }
}
