/*
 * Stand-in for Twitter Kit for Android (Fabric era): the session of a login of the sign-in
 * stand-in.
 */
package com.twitter.sdk.android.core;

/**
 * A logged-in Twitter user.
 */
public class TwitterSession {

    private final TwitterAuthToken mAuthToken;
    private final long mUserId;
    private final String mUserName;

    TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        mAuthToken = authToken;
        mUserId = userId;
        mUserName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return mAuthToken;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}
