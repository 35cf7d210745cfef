/*
 * Stand-in for the Facebook Android SDK 4.x: the settings of the sign-in stand-in. A Facebook login
 * completes for this local account, and Graph "me" answers with it; nothing reaches Facebook.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * The local Facebook account that every login signs in as. The defaults are plain values; a test
 * sets its own account with {@link #set(String, String, String, String)}.
 */
public final class LocalAccount {

    private static String sUserId = "100000000000001";
    private static String sName = "Local User";
    private static String sEmail = "local.user@example.com";
    private static String sToken = "local-facebook-token";

    private LocalAccount() {
    }

    /**
     * Sets the account that the next logins sign in as.
     *
     * @param userId the Facebook user id
     * @param name   the full name Graph "me" answers
     * @param email  the e-mail Graph "me" answers when the "email" permission was granted
     * @param token  the access token a login hands out
     */
    public static synchronized void set(String userId, String name, String email, String token) {
        sUserId = userId;
        sName = name;
        sEmail = email;
        sToken = token;
    }

    /**
     * @param permissions the permissions granted by the login
     * @return an access token of this account holding the given permissions
     */
    public static synchronized AccessToken newAccessToken(Collection<String> permissions) {
        return new AccessToken(sToken, sUserId, permissions);
    }

    /**
     * @param accessToken a token handed out by a login
     * @return true when the token is this account's current token
     */
    static synchronized boolean isValid(AccessToken accessToken) {
        return accessToken != null && accessToken.getToken().equals(sToken)
                && accessToken.getUserId().equals(sUserId);
    }

    /**
     * The profile of the account, limited to the fields asked for. The e-mail is only given when
     * the token holds the "email" permission.
     *
     * @param fields      the field names asked for
     * @param accessToken the token of the request
     * @return the profile as Graph "me" answers it
     */
    static synchronized JSONObject profile(Collection<String> fields, AccessToken accessToken) {
        JSONObject profile = new JSONObject();
        try {
            if (fields.contains("id")) {
                profile.put("id", sUserId);
            }
            if (fields.contains("name")) {
                profile.put("name", sName);
            }
            if (fields.contains("email") && accessToken.getPermissions().contains("email")) {
                profile.put("email", sEmail);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return profile;
    }
}
