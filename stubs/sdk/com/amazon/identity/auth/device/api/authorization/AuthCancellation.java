// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

/** An authorization the user did not complete. */
public class AuthCancellation {

    private final String m_description;

    public AuthCancellation(String description) {
        m_description = description;
    }
}
