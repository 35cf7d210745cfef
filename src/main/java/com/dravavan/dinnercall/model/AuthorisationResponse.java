/*
 * Exposes the token reply through getters that keep the raw snake_case names. Nothing in the class
 * assigns the fields, so the strings stay null and expires_in stays 0 unless filled from outside.
 */
package com.dravavan.dinnercall.model;

/**
 * holds the OAuth2 token reply
 */
public class AuthorisationResponse {
    /**
     * expires_in is in seconds.
     */
    private String access_token;
    private int expires_in;
    private String token_type;
    private String scope;
    private String refresh_token;

    public String getAccess_token() {
        return access_token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public String getToken_type() {
        return token_type;
    }

    public String getScope() {
        return scope;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
