/*
 * One bought meal that can be parcelled together with its items. The Parcel constructor reads the
 * seven fields in the order writeToParcel writes them, and the item list goes through
 * Item.CREATOR, so a round trip keeps the whole meal. Only the item list can be replaced after
 * creation.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * a meal of a paid order, as the pay reply gives it: what was bought and how many servings
 */
public class MealsResponse implements Parcelable {
    /**
     * toCook is true for a ready-to-cook meal. The items are parcelled with the meal, so every
     * meal keeps its items after unparcelling.
     */
    private String title;
    private double price;
    private int serving;
    private int min_feed;
    private int max_feed;
    private boolean toCook;
    private ArrayList<Item> items;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected MealsResponse(Parcel in) {
        title = in.readString();
        price = in.readDouble();
        serving = in.readInt();
        min_feed = in.readInt();
        max_feed = in.readInt();
        // The flag crosses as the single byte written below: 1 for true and 0 for false. Any
        // non-zero byte reads back as true.
        toCook = in.readByte() != 0;
        // A null list was written as length -1 and comes back null; an empty list comes back
        // empty.
        items = in.createTypedArrayList(Item.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeDouble(price);
        dest.writeInt(serving);
        dest.writeInt(min_feed);
        dest.writeInt(max_feed);
        dest.writeByte((byte) (toCook ? 1 : 0));
        // Each item is written through its own writeToParcel; a null list writes only the -1
        // length marker.
        dest.writeTypedList(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MealsResponse> CREATOR = new Parcelable.Creator<MealsResponse>() {
        @Override
        public MealsResponse createFromParcel(Parcel in) {
            return new MealsResponse(in);
        }

        @Override
        public MealsResponse[] newArray(int size) {
            return new MealsResponse[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    public int getServing() {
        return serving;
    }

    public int getMin_feed() {
        return min_feed;
    }

    public int getMax_feed() {
        return max_feed;
    }

    public boolean isToCook() {
        return toCook;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    /**
     * Replaces the list reference; the new list is shared with the caller.
     */
    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }
}
