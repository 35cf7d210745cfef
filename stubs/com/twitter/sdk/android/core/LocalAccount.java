/*
 * Stand-in for Twitter Kit for Android (Fabric era): the settings of the sign-in stand-in. A Twitter
 * login completes for this local account; nothing reaches Twitter.
 */
package com.twitter.sdk.android.core;

/**
 * The local Twitter account that every login signs in as. The defaults are plain values; a test
 * sets its own account with {@link #set(long, String, String, String)}.
 */
public final class LocalAccount {

    private static long sUserId = 100000001L;
    private static String sUserName = "localuser";
    private static String sToken = "local-twitter-token";
    private static String sSecret = "local-twitter-secret";

    private LocalAccount() {
    }

    /**
     * Sets the account that the next logins sign in as.
     *
     * @param userId   the Twitter user id
     * @param userName the screen name
     * @param token    the OAuth token a login hands out
     * @param secret   the OAuth token secret a login hands out
     */
    public static synchronized void set(long userId, String userName, String token, String secret) {
        sUserId = userId;
        sUserName = userName;
        sToken = token;
        sSecret = secret;
    }

    /**
     * @return a new session of this account
     */
    public static synchronized TwitterSession newSession() {
        return new TwitterSession(new TwitterAuthToken(sToken, sSecret), sUserId, sUserName);
    }
}
