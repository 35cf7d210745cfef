/*
 * A client-built pickup group that links a store, a pickup date and time, and the products
 * collected there. It parcels itself with its store and products nested inside. On the way back it
 * points every rebuilt product at the rebuilt order, because products leave that link out of their
 * own parcel data. Every field has a setter, so callers assemble an Order step by step after the
 * empty constructor.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * a pickup group built on the client: the cart products picked up at one store on one day
 */
public class Order implements Parcelable {
    /**
     * fullDate is the pickup day and time. pickup_time_start_24 is "HHmm" from the store, or
     * "HH:mm" once the user has moved it; pickup_time_start_12 is the same time on a 12-hour
     * clock. The products are parcelled, and each unparcelled product gets this order back as
     * its order. A null fullDate is parcelled as -1 and reads back as null.
     */
    private String id;
    private Store store;
    private Date fullDate;
    private String pickup_time_start_12;
    private String pickup_time_start_24;
    private List<Product> products;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public Order() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Order(Parcel in) {
        id = in.readString();
        // The class loader lets the nested Store be rebuilt. A null store was written as null and
        // reads back null.
        store = in.readParcelable(Store.class.getClassLoader());
        long time = in.readLong();
        // Example: a pickup at epoch millisecond 0 crosses as 0 and comes back as a Date; only a
        // null date uses -1.
        fullDate = time == -1 ? null : new Date(time);
        pickup_time_start_12 = in.readString();
        pickup_time_start_24 = in.readString();
        products = in.createTypedArrayList(Product.CREATOR);
        // products is null when a null list was written, and this check keeps the loop from
        // failing in that case.
        if (products != null) {
            for (Product product : products) {
                // The back link points to this new Order, not to the instance that was parcelled,
                // so both sides of the link agree after the trip.
                product.setOrder(this);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        // Passes the caller's flags on to the nested store.
        dest.writeParcelable(store, flags);
        dest.writeLong(fullDate == null ? -1 : fullDate.getTime());
        dest.writeString(pickup_time_start_12);
        dest.writeString(pickup_time_start_24);
        // Product does not write its order, so this does not loop back here.
        dest.writeTypedList(products);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Date getFullDate() {
        return fullDate;
    }

    public void setFullDate(Date fullDate) {
        this.fullDate = fullDate;
    }

    public String getPickup_time_start_12() {
        return pickup_time_start_12;
    }

    public void setPickup_time_start_12(String pickup_time_start_12) {
        this.pickup_time_start_12 = pickup_time_start_12;
    }

    public String getPickup_time_start_24() {
        return pickup_time_start_24;
    }

    public void setPickup_time_start_24(String pickup_time_start_24) {
        this.pickup_time_start_24 = pickup_time_start_24;
    }

    public List<Product> getProducts() {
        return products;
    }

    /**
     * Only stores the list; the products' own order links are not updated here.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }
}
