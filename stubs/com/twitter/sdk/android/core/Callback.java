/*
 * Stand-in for Twitter Kit for Android (Fabric era): the callback of a Twitter call. The stand-in
 * calls it on the main thread.
 */
package com.twitter.sdk.android.core;

/**
 * The outcome of a Twitter call.
 *
 * @param <T> the kind of data a success hands over
 */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
