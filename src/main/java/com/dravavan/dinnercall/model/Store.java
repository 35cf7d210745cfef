/*
 * Pickup store that can pass between Android components as a Parcelable. Writing and reading form
 * a pair: writeToParcel lays the fields down in one order, and the Parcel constructor, reached
 * through CREATOR, takes them back in that same order, so the two must always change together.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * a store of a company, with its address, pickup window and, in a meals reply, its meals
 */
public class Store implements Parcelable {
    /**
     * pickup_start_time and pickup_end_time are "HHmm", e.g. "1700". company is not in the JSON;
     * Service.linkData* sets it. ready_to_eat and ready_to_cook are not parcelled, so they are
     * null after unparcelling; the company is parcelled with its id and picture.
     */
    private String id;
    private String address;
    private String city;
    private String zip_code;
    private String pickup_start_time;
    private String pickup_end_time;
    private Company company;
    private ArrayList<ReadyToEat> ready_to_eat;
    private ArrayList<ReadyToCook> ready_to_cook;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Store(Parcel in) {
        id = in.readString();
        address = in.readString();
        city = in.readString();
        zip_code = in.readString();
        pickup_start_time = in.readString();
        pickup_end_time = in.readString();
        // A null company reads back as null.
        company = in.readParcelable(Company.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(zip_code);
        dest.writeString(pickup_start_time);
        dest.writeString(pickup_end_time);
        // The company writes itself here with its own parcel code; a field added after it must
        // also be read after it in Store(Parcel).
        dest.writeParcelable(company, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor.
        return 0;
    }

    /**
     * Android looks this field up by name when it rebuilds a Store, so it must stay public, static
     * and called CREATOR.
     */
    public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        @Override
        public Store[] newArray(int size) {
            // Gives an array of nulls of the asked size.
            return new Store[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip_code() {
        return zip_code;
    }

    public String getPickup_start_time() {
        return pickup_start_time;
    }

    public String getPickup_end_time() {
        return pickup_end_time;
    }

    public Company getCompany() {
        return company;
    }

    /**
     * Sets the company on this object only; the object is kept by reference, not copied.
     */
    public void setCompany(Company company) {
        this.company = company;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show in this store.
     */
    public ArrayList<ReadyToEat> getReady_to_eat() {
        return ready_to_eat;
    }

    public ArrayList<ReadyToCook> getReady_to_cook() {
        return ready_to_cook;
    }
}
