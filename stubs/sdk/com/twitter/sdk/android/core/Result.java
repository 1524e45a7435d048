// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** A successful answer. */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
