// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.authorization;

/** A part of the user's profile that the app asks for. */
public interface Scope {
}
