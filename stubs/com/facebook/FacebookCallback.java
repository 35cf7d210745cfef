/*
 * Stand-in for the Facebook Android SDK 4.x: the callback of logins and shares. The stand-in calls
 * it on the main thread, after the call that started the work has returned.
 */
package com.facebook;

/**
 * The outcome of a Facebook login or share.
 *
 * @param <RESULT> what a success hands over
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
