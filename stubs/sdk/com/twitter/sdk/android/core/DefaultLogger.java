// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** The log level the app asks for (the stand-in logs nothing). */
public class DefaultLogger {

    private final int m_logLevel;

    public DefaultLogger(int logLevel) {
        m_logLevel = logLevel;
    }
}
