/*
 * Holds the picture sources of one dinner guest and caches the downloaded image. The URL and the
 * social ids are read-only here. Only the bitmap can be set, and it stays on this instance for
 * every holder to reuse.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;

/**
 * a person the user shared a dinner with, with the sources of their picture
 */
public class People {
    /**
     * picture is a URL and may be null, in which case the Facebook or Twitter ids are used.
     * bitmapPicture caches the downloaded picture and is never read from JSON.
     */
    private String picture;
    private String facebook_user_id;
    private String twitter_user_id;
    private String twitter_screen_name;
    /**
     * transient keeps the bitmap out of Java serialization.
     */
    private transient Bitmap bitmapPicture;

    public String getPicture() {
        return picture;
    }

    public String getFacebook_user_id() {
        return facebook_user_id;
    }

    public String getTwitter_user_id() {
        return twitter_user_id;
    }

    public String getTwitter_screen_name() {
        return twitter_screen_name;
    }

    public Bitmap getBitmapPicture() {
        return bitmapPicture;
    }

    public void setBitmapPicture(Bitmap bitmapPicture) {
        this.bitmapPicture = bitmapPicture;
    }
}
