/*
 * Stand-in for Twitter Kit for Android (Fabric era): the tweet composer. The tweet text is handed
 * to whichever app takes a plain-text ACTION_SEND; nothing reaches Twitter.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Lets the user compose a tweet.
 */
public class TweetComposer {

    private TweetComposer() {
    }

    /**
     * Builds and shows the composer.
     */
    public static class Builder {

        private final Context mContext;
        private String mText;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        /**
         * Starts an ACTION_SEND of type text/plain with the text as EXTRA_TEXT.
         */
        public void show() {
            // Any app that takes plain text may answer; Twitter Kit prefers the Twitter app and
            // falls back to a web composer.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mText);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }
    }
}
