/*
 * Read-only holder for a reply whose result is a user object. status is 0 and result is null until
 * filled from outside.
 */
package com.dravavan.dinnercall.model;

/**
 * a register or user settings reply whose result is the user; status 200 means success
 */
public class MessageAuth {
    /**
     * When the server sends a message string as result instead, parsing fails and the reply is
     * read as a MessageAuth400.
     */
    private int status;
    private User result;

    public int getStatus() {
        return status;
    }

    public User getResult() {
        return result;
    }
}
