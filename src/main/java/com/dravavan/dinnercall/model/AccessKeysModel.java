/*
 * Holds a secret id and a public id as plain strings, with a getter and setter for each and no
 * checks.
 */
package com.dravavan.dinnercall.model;

/**
 * holds public and secret access ids
 */
public class AccessKeysModel {
    private String secret_id;
    private String public_id;

    public String getSecret_id() {
        return secret_id;
    }

    public void setSecret_id(String secret_id) {
        this.secret_id = secret_id;
    }

    public String getPublic_id() {
        return public_id;
    }

    public void setPublic_id(String public_id) {
        this.public_id = public_id;
    }
}
