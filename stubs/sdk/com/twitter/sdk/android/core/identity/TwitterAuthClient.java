// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
// Sign-in needs the Twitter app: authorize() asks it for the user's token through startActivityForResult, and the
// result the app hands to onActivityResult (extras "tk" and "ts") becomes the active session. Without a Twitter app
// the sign-in is cancelled.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    static final String ACTION_AUTHORIZE = "com.twitter.android.action.SINGLE_SIGN_ON";
    private static final int REQUEST_CODE = 140;
    private static final String CANCELED = "Authorization failed, request was canceled.";

    private static Callback<TwitterSession> s_pending;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        // A null activity ends in failure here, where Twitter Kit throws IllegalArgumentException;
        // the kit would also fall back to web sign-in.
        if (activity == null || intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.failure(new TwitterException(CANCELED));
            return;
        }
        synchronized (TwitterAuthClient.class) {
            s_pending = callback;
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback;
        synchronized (TwitterAuthClient.class) {
            callback = s_pending;
            s_pending = null;
        }
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("tk") != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException(CANCELED));
        }
    }
}
