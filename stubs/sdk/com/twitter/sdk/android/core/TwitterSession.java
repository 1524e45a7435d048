// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** A signed-in user. */
public class TwitterSession {

    private final TwitterAuthToken m_authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        m_authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return m_authToken;
    }
}
