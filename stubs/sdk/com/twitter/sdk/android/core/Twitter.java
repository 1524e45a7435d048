// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** Holds the configuration the app initialises the SDK with. */
public final class Twitter {

    private static TwitterConfig s_config;

    private Twitter() {
    }

    public static synchronized void initialize(TwitterConfig config) {
        s_config = config;
    }
}
