/*
 * Stand-in for the Facebook Android SDK 4.x: photos to share (see com.facebook.share.ShareApi).
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The photos of one share.
 */
public final class SharePhotoContent {

    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(Builder builder) {
        mPhotos = Collections.unmodifiableList(new ArrayList<SharePhoto>(builder.mPhotos));
    }

    public List<SharePhoto> getPhotos() {
        return mPhotos;
    }

    /**
     * Builds the content of a photo share.
     */
    public static final class Builder {

        private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo) {
            if (photo != null) {
                mPhotos.add(photo);
            }
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
