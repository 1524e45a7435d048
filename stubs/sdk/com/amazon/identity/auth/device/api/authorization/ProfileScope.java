// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

public final class ProfileScope implements Scope {

    private final String m_name;

    private ProfileScope(String name) {
        m_name = name;
    }

    public static Scope profile() {
        return new ProfileScope("profile");
    }

    public static Scope postalCode() {
        return new ProfileScope("postal_code");
    }

    @Override
    public String toString() {
        return m_name;
    }
}
