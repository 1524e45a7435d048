// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device;

/** A failed authorization. */
public class AuthError extends Exception {

    public AuthError(String message) {
        super(message);
    }
}
