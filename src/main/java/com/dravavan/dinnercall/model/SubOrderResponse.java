/*
 * Describes one part of an order: a pickup time, a date as raw and as formatted text, the store's
 * address and picture, and its meals. It can travel in an Android Parcel. The constructor reads
 * the fields in the same order writeToParcel writes them, and CREATOR rebuilds instances from a
 * parcel.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SubOrderResponse implements Parcelable {
    private int pickupTime;
    private String date_formatted;
    /**
     * date and date_formatted are separate strings, and neither is derived from the other here.
     */
    private String date;
    private String store_address;
    private String store_picture;
    private ArrayList<MealsResponse> meals;

    public static final Parcelable.Creator<SubOrderResponse> CREATOR = new Parcelable.Creator<SubOrderResponse>() {
        @Override
        public SubOrderResponse createFromParcel(Parcel in) {
            return new SubOrderResponse(in);
        }

        @Override
        public SubOrderResponse[] newArray(int size) {
            return new SubOrderResponse[size];
        }
    };

    protected SubOrderResponse(Parcel in) {
        // pickupTime is read first because writeToParcel writes it first. Any change to the field
        // order has to be made on both sides.
        pickupTime = in.readInt();
        date_formatted = in.readString();
        date = in.readString();
        store_address = in.readString();
        store_picture = in.readString();
        // Meals are rebuilt with MealsResponse.CREATOR, the counterpart of writeTypedList. A null
        // list written by writeTypedList comes back as null, not as an empty list.
        meals = in.createTypedArrayList(MealsResponse.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pickupTime);
        dest.writeString(date_formatted);
        dest.writeString(date);
        dest.writeString(store_address);
        dest.writeString(store_picture);
        dest.writeTypedList(meals);
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are written.
        return 0;
    }

    public ArrayList<MealsResponse> getMeals() {
        return meals;
    }

    public void setMeals(ArrayList<MealsResponse> meals) {
        this.meals = meals;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate_formatted() {
        return date_formatted;
    }

    public void setDate_formatted(String date_formatted) {
        this.date_formatted = date_formatted;
    }

    public int getPickupTime() {
        return pickupTime;
    }

    public void setPickupTime(int pickupTime) {
        this.pickupTime = pickupTime;
    }

    public String getStore_picture() {
        return store_picture;
    }

    public void setStore_picture(String store_picture) {
        this.store_picture = store_picture;
    }

    public String getStore_address() {
        return store_address;
    }

    public void setStore_address(String store_address) {
        this.store_address = store_address;
    }
}
