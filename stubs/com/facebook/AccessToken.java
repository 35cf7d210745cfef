/*
 * Stand-in for the Facebook Android SDK 4.x: the access token of the sign-in stand-in. Tokens come
 * from logins of the local account (see LocalAccount); nothing reaches Facebook.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A Facebook access token: the token string, the user it belongs to and the permissions granted.
 * The current token is kept for the whole process until it is replaced or cleared.
 */
public class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;

    AccessToken(String token, String userId, Collection<String> permissions) {
        mToken = token;
        mUserId = userId;
        mPermissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
    }

    /**
     * @return the token of the last login, or null when nobody is logged in
     */
    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * @param accessToken the new current token; null logs out
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Only this field changes in this stub, unlike the Facebook SDK, which also caches the
        // token in shared preferences and broadcasts the change.
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
