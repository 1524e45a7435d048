// Stand-in for Login with Amazon, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

/** The activity's side of an authorization: its listener gets the answer. */
public class RequestContext {

    private AuthorizeListener m_listener;

    private RequestContext() {
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        m_listener = listener;
    }

    /** The real SDK delivers a sign-in page's answer here; this one answers at once. */
    public void onResume() {
    }

    /** Hands the listener the cancellation of its authorization. */
    public void cancel(String description) {
        if (m_listener != null) {
            m_listener.onCancel(new AuthCancellation(description));
        }
    }
}
