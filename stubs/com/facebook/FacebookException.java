/*
 * Stand-in for the Facebook Android SDK 4.x: the error that logins and shares report.
 */
package com.facebook;

/**
 * An error of the Facebook SDK.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
