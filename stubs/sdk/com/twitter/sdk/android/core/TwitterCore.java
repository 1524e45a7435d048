// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** The SDK's session store. */
public final class TwitterCore {

    private static TwitterCore s_instance;

    private final SessionManager<TwitterSession> m_sessionManager = new SessionManager<>();

    private TwitterCore() {
    }

    /**
     * Works before Twitter.initialize here; Twitter Kit throws IllegalStateException then.
     */
    public static synchronized TwitterCore getInstance() {
        if (s_instance == null) {
            s_instance = new TwitterCore();
        }
        return s_instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return m_sessionManager;
    }
}
