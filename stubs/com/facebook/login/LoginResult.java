/*
 * Stand-in for the Facebook Android SDK 4.x: the result of a login of the sign-in stand-in.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * What a successful login hands over.
 */
public class LoginResult {

    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
