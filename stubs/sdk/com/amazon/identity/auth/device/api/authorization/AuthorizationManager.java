// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
// No Amazon account can be signed in to here: getToken answers that there is no token, authorize is cancelled,
// signOut succeeds.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

public final class AuthorizationManager {

    private AuthorizationManager() {
    }

    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        listener.onSuccess(new AuthorizeResult(null, null, null));
    }

    /**
     * Real SDK opens a sign-in; this cancels at once.
     */
    public static void authorize(AuthorizeRequest request) {
        request.requestContext.cancel("no Amazon sign-in is available");
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }
}
