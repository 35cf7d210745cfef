/*
 * Stand-in for Twitter Kit for Android (Fabric era): the OAuth token of a session of the sign-in
 * stand-in.
 */
package com.twitter.sdk.android.core;

/**
 * An OAuth 1.0a token and its secret.
 */
public class TwitterAuthToken {

    public final String token;
    public final String secret;

    TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
