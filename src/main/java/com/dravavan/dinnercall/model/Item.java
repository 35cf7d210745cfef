/*
 * A name and size pair that can be parcelled. MealsResponse and Product read and write lists of it
 * through Item.CREATOR.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * one line of a meal's contents: what it is and how much of it
 */
public class Item implements Parcelable {
    /**
     * size is text such as "2 lbs"; it is shown as is.
     */
    private String name;
    private String size;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Item(Parcel in) {
        // Both fields are strings, so swapping these two reads would not fail; it would silently
        // swap name and size.
        name = in.readString();
        size = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createTypedArrayList calls this once for each element when an item list is rebuilt.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }
}
