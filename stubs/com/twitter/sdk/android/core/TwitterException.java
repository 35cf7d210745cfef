/*
 * Stand-in for Twitter Kit for Android (Fabric era): the error a Twitter call reports.
 */
package com.twitter.sdk.android.core;

/**
 * An error of Twitter Kit.
 */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
