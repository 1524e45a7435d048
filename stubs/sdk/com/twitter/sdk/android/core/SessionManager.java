// Stand-in for Twitter Kit, a sign-in SDK that no registry serves (stubs/, README): only the members the app calls.
package com.twitter.sdk.android.core;

/** Keeps the active session in memory. */
public class SessionManager<T> {

    private T m_activeSession;

    public synchronized T getActiveSession() {
        return m_activeSession;
    }

    /**
     * Held in memory only; Twitter Kit's session manager also keeps it across restarts.
     */
    public synchronized void setActiveSession(T session) {
        m_activeSession = session;
    }

    public synchronized void clearActiveSession() {
        m_activeSession = null;
    }
}
