/*
 * Stand-in for Twitter Kit for Android (Fabric era): sign-in stand-in. authorize completes for the
 * local account (see core.LocalAccount), whose session becomes the active one; nothing reaches
 * Twitter.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.LocalAccount;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Logs the user in to Twitter. The login completes on the main thread after
 * {@link #authorize(Activity, Callback)} has returned.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Succeeds at once with no login screen; Twitter Kit opens the Twitter app or a
                // web login, and that can fail or be cancelled.
                TwitterSession session = LocalAccount.newSession();
                Twitter.getSessionManager().setActiveSession(session);
                callback.success(new Result<TwitterSession>(session));
            }
        });
    }

    /**
     * Takes the result of a Twitter login activity. The stand-in starts no activity, so there is
     * never one to take.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
