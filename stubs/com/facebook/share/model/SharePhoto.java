/*
 * Stand-in for the Facebook Android SDK 4.x: a photo to share (see com.facebook.share.ShareApi).
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * A photo with its caption.
 */
public final class SharePhoto {

    private final Bitmap mBitmap;
    /**
     * The real SharePhoto has getters for the caption and this flag; here nothing reads them.
     */
    private final boolean mUserGenerated;
    private final String mCaption;

    private SharePhoto(Builder builder) {
        mBitmap = builder.mBitmap;
        mUserGenerated = builder.mUserGenerated;
        mCaption = builder.mCaption;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Builds a photo.
     */
    public static final class Builder {

        private Bitmap mBitmap;
        private boolean mUserGenerated;
        private String mCaption;

        public Builder setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            return this;
        }

        public Builder setUserGenerated(boolean userGenerated) {
            mUserGenerated = userGenerated;
            return this;
        }

        public Builder setCaption(String caption) {
            mCaption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
