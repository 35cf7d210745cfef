/*
 * Stand-in for the Facebook Android SDK 4.x: an app invite (see
 * com.facebook.share.widget.AppInviteDialog).
 */
package com.facebook.share.model;

/**
 * An invitation to install the app, through an app link.
 */
public final class AppInviteContent {

    private final String mApplinkUrl;

    private AppInviteContent(Builder builder) {
        mApplinkUrl = builder.mApplinkUrl;
    }

    public String getApplinkUrl() {
        return mApplinkUrl;
    }

    /**
     * Builds an app invite.
     */
    public static final class Builder {

        private String mApplinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            mApplinkUrl = applinkUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
