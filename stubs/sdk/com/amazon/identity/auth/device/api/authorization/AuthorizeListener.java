// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

/** The answer of {@link AuthorizationManager#authorize}. */
public abstract class AuthorizeListener {

    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(com.amazon.identity.auth.device.AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
