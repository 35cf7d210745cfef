/*
 * Stand-in for Twitter Kit for Android (Fabric era): the session of the sign-in stand-in, kept for
 * the whole process.
 */
package com.twitter.sdk.android.core;

/**
 * Keeps the session of the logged-in user.
 *
 * @param <T> the kind of session
 */
public class SessionManager<T> {

    /**
     * One session only; Twitter Kit's manager also keeps sessions by user id.
     */
    private T mActiveSession;

    /**
     * @return the session of the last login, or null when nobody is logged in
     */
    public synchronized T getActiveSession() {
        return mActiveSession;
    }

    public synchronized void setActiveSession(T session) {
        mActiveSession = session;
    }

    public synchronized void clearActiveSession() {
        mActiveSession = null;
    }
}
