/*
 * A data holder that can also be passed between components as a Parcelable. writeToParcel and the
 * Parcel constructor pair up to copy only id and picture, and CREATOR is the entry point Android
 * uses to rebuild a Company. The logo bitmap is attached later through setBitmapImage and is seen
 * by every holder of the same instance.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * a company with its logo and, in a meals reply, its stores and their meals
 */
public class Company implements Parcelable {
    /**
     * A meals reply nests the tree as company.stores[].ready_to_eat[] and .ready_to_cook[];
     * Service.linkData* flattens it. A favorite stores reply gives only id and picture. Only id
     * and picture are parcelled, so stores and bitmapImage are null after unparcelling.
     * bitmapImage is the downloaded logo and is never read from JSON.
     */
    private String id;
    private String picture;
    private ArrayList<Store> stores;
    /**
     * transient keeps the bitmap out of Java serialization, and it takes no part in parcelling
     * either.
     */
    private transient Bitmap bitmapImage;

    /**
     * Makes the empty placeholder squares of the favorite stores grid, whose id stays null.
     */
    public Company() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Company(Parcel in) {
        id = in.readString();
        picture = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(picture);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Android looks this static field up by the name CREATOR to unparcel a Company; newArray
     * serves typed array reads.
     */
    public static final Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {
        @Override
        public Company createFromParcel(Parcel in) {
            return new Company(in);
        }

        @Override
        public Company[] newArray(int size) {
            return new Company[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getPicture() {
        return picture;
    }

    public ArrayList<Store> getStores() {
        return stores;
    }

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }
}
