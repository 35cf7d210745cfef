/*
 * Holds a name and an e-mail and gives them out through getters; nothing in the class assigns
 * them, so they stay null unless filled from outside.
 */
package com.dravavan.dinnercall.model;

/**
 * the name and e-mail of the Facebook Graph "me" reply
 */
public class AccountFacebookModel {
    /**
     * name is the full name; callers split it at the first space into first and last name.
     */
    private String name;
    private String email;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
