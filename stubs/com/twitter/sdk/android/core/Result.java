/*
 * Stand-in for Twitter Kit for Android (Fabric era): what a successful call hands over.
 */
package com.twitter.sdk.android.core;

/**
 * The data of a successful call.
 *
 * @param <T> the kind of data
 */
public class Result<T> {

    public final T data;

    /**
     * Holds no HTTP response, unlike Twitter Kit's Result.
     */
    public Result(T data) {
        this.data = data;
    }
}
