// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api;

/** The answer of a request: its result or its error. */
public interface Listener<T, U> {

    void onSuccess(T result);

    void onError(U error);
}
