// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

import android.content.Context;

/** What {@link Twitter#initialize} is given. */
public class TwitterConfig {

    final Context context;
    final DefaultLogger logger;
    final TwitterAuthConfig authConfig;
    final boolean debug;

    private TwitterConfig(Builder builder) {
        context = builder.m_context;
        logger = builder.m_logger;
        authConfig = builder.m_authConfig;
        debug = builder.m_debug;
    }

    public static class Builder {

        private final Context m_context;
        private DefaultLogger m_logger;
        private TwitterAuthConfig m_authConfig;
        private boolean m_debug;

        public Builder(Context context) {
            // A null context throws NullPointerException here; Twitter Kit's builder throws
            // IllegalArgumentException.
            m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder logger(DefaultLogger logger) {
            m_logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            m_authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            m_debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
