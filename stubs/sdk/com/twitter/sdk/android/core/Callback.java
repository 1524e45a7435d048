// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** The answer of a Twitter request. */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
