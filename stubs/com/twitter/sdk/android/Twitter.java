/*
 * Stand-in for Twitter Kit for Android (Fabric era): sign-in stand-in. Logins complete for a local
 * account (see core.LocalAccount); nothing reaches Twitter.
 */
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Entry point of Twitter Kit.
 */
public final class Twitter {

    /**
     * Kept in memory only; Twitter Kit persists sessions across restarts.
     */
    private static final SessionManager<TwitterSession> sSessionManager = new SessionManager<TwitterSession>();

    private Twitter() {
    }

    /**
     * @return the keeper of the session of the logged-in user
     */
    public static SessionManager<TwitterSession> getSessionManager() {
        return sSessionManager;
    }
}
