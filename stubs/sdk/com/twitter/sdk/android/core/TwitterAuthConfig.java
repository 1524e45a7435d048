// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** The app's consumer key and secret. */
public class TwitterAuthConfig {

    private final String m_consumerKey;
    private final String m_consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        m_consumerKey = consumerKey;
        m_consumerSecret = consumerSecret;
    }
}
