/*
 * Stand-in for the Facebook Android SDK 4.x: photo shares taken on this machine. A share succeeds
 * when the current token (see com.facebook.LocalAccount) holds "publish_actions"; nothing reaches
 * Facebook.
 */
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * Shares content without a dialog, as the logged-in user. The outcome is reported on the main
 * thread after {@link #share(FacebookCallback)} has returned.
 */
public class ShareApi {

    private static final String TAG = "ShareApi";

    private final SharePhotoContent mContent;
    private String mMessage;

    public ShareApi(SharePhotoContent content) {
        mContent = content;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void share(final FacebookCallback<Sharer.Result> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String error = check();
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    // Captions and the user-generated flag are never read here; the real ShareApi
                    // uploads each photo with its caption.
                    Log.i(TAG, String.format("Shared %d photos: %s", mContent.getPhotos().size(), mMessage));
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }

    /**
     * @return why the share can't be made, or null when it can
     */
    private String check() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !token.getPermissions().contains("publish_actions")) {
            return "Sharing needs a login that granted publish_actions";
        }
        if (mContent.getPhotos().isEmpty()) {
            return "There is no photo to share";
        }
        for (SharePhoto photo : mContent.getPhotos()) {
            if (photo.getBitmap() == null) {
                return "A photo has no bitmap";
            }
        }
        return null;
    }
}
