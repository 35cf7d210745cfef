/*
 * Holds one dinner picture as two URL strings and an optional Bitmap, and can be passed between
 * Android components as a Parcelable.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * a dinner picture with its thumbnail and picture urls
 */
public class DinnerPictureModel implements Parcelable {
    private Bitmap image;
    private String thumb_url;
    private String picture_url;

    /**
     * Reads thumb_url, picture_url and then the Bitmap, the order writeToParcel writes them; a new
     * field must go in both at the same position.
     */
    protected DinnerPictureModel(Parcel in) {
        thumb_url = in.readString();
        picture_url = in.readString();
        // Bitmap's class loader lets the parcel rebuild the Bitmap; a null image, written by
        // writeParcelable, reads back as null.
        image = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumb_url);
        dest.writeString(picture_url);
        dest.writeParcelable(image, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances from a parcel; outside this package and its subclasses the protected
     * constructor cannot be called, so other code gets instances this way.
     */
    public static final Parcelable.Creator<DinnerPictureModel> CREATOR = new Parcelable.Creator<DinnerPictureModel>() {
        @Override
        public DinnerPictureModel createFromParcel(Parcel in) {
            return new DinnerPictureModel(in);
        }

        @Override
        public DinnerPictureModel[] newArray(int size) {
            return new DinnerPictureModel[size];
        }
    };

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getPicture_url() {
        return picture_url;
    }

    public void setPicture_url(String picture_url) {
        this.picture_url = picture_url;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
