/*
 * Stand-in for the Facebook Android SDK 4.x: the share dialog. No dialog can reach Facebook here:
 * the link is taken as posted by the user and the share is reported on the main thread.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Lets the user share a link. The outcome goes to the registered callback, on the main thread after
 * {@link #show(ShareLinkContent)} has returned; a link without a URL is an error.
 */
public class ShareDialog {

    private static final String TAG = "ShareDialog";

    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The callbackManager is ignored; the real dialog reports through that manager's
        // onActivityResult.
        mCallback = callback;
    }

    public void show(final ShareLinkContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (content.getContentUrl() == null) {
                    if (mCallback != null) {
                        mCallback.onError(new FacebookException("The link has no URL"));
                    }
                    return;
                }
                Log.i(TAG, String.format("Shared %s: %s", content.getContentUrl(), content.getContentDescription()));
                if (mCallback != null) {
                    mCallback.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}
