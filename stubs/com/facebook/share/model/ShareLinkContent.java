/*
 * Stand-in for the Facebook Android SDK 4.x: a link to share (see
 * com.facebook.share.widget.ShareDialog).
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * A link with its description.
 */
public final class ShareLinkContent {

    private final String mContentDescription;
    private final Uri mContentUrl;

    private ShareLinkContent(Builder builder) {
        mContentDescription = builder.mContentDescription;
        mContentUrl = builder.mContentUrl;
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }

    /**
     * Builds the content of a link share.
     */
    public static final class Builder {

        private String mContentDescription;
        private Uri mContentUrl;

        public Builder setContentDescription(String contentDescription) {
            mContentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
