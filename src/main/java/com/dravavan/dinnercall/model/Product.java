/*
 * A cart line assembled on the client through setters and parcelled whole when it moves between
 * components. writeToParcel writes eighteen fields and the Parcel constructor reads them back in
 * the same order, nesting the image bitmap, the Store and the Item list through their own parcel
 * code. The link to its pickup Order is left out of the parcel and is restored by the Order that
 * contains it, so a Product unparcelled on its own has no order. Every field has a setter, so
 * instances are filled step by step after the empty constructor.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * a cart line: a meal copied from a ReadyToEat or ReadyToCook, with the quantity ordered
 */
public class Product implements Parcelable {
    /**
     * Built on the client, never read from JSON. type is "ready_to_eat" or "ready_to_cook";
     * cooking_time is set only for ready-to-cook meals. The pickup times are "HHmm". order is the
     * pickup group the product was put in; it is not parcelled, and Order sets it again when an
     * Order is unparcelled. A null date is parcelled as -1 and reads back as null.
     */
    private String id;
    private String title;
    private int quantity;
    private int stock_left;
    private int max_feed;
    private int min_feed;
    private Date date;
    private ArrayList<String> pictures;
    private transient Bitmap image;
    private float price;
    private String pickup_start_time;
    private String pickup_end_time;
    private int cutoff_time;
    private int customer_rate;
    private String type;
    private Store store;
    private ArrayList<Item> items;
    private String cooking_time;
    private Order order;

    /**
     * Leaves numbers at 0 and references null; callers copy the meal in through the setters.
     */
    public Product() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected Product(Parcel in) {
        id = in.readString();
        title = in.readString();
        quantity = in.readInt();
        stock_left = in.readInt();
        max_feed = in.readInt();
        min_feed = in.readInt();
        // Example: a null date is written as -1 and comes back null, while a date at 0 ms comes
        // back as a Date at the epoch.
        long time = in.readLong();
        date = time == -1 ? null : new Date(time);
        // A null list was written with a -1 length and comes back null.
        pictures = in.createStringArrayList();
        // The bitmap's pixels travel inside the parcel, because Bitmap is itself Parcelable;
        // transient only affects Java serialization. A null image reads back null.
        image = in.readParcelable(Bitmap.class.getClassLoader());
        price = in.readFloat();
        pickup_start_time = in.readString();
        pickup_end_time = in.readString();
        cutoff_time = in.readInt();
        customer_rate = in.readInt();
        type = in.readString();
        // Each read builds a new Store, so two products from one store no longer share a Store
        // instance after the trip.
        store = in.readParcelable(Store.class.getClassLoader());
        items = in.createTypedArrayList(Item.CREATOR);
        // cooking_time comes last; a product without one writes null and reads back null.
        cooking_time = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(quantity);
        dest.writeInt(stock_left);
        dest.writeInt(max_feed);
        dest.writeInt(min_feed);
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeStringList(pictures);
        // Passes the caller's flags on to the nested bitmap and store.
        dest.writeParcelable(image, flags);
        dest.writeFloat(price);
        dest.writeString(pickup_start_time);
        dest.writeString(pickup_end_time);
        dest.writeInt(cutoff_time);
        dest.writeInt(customer_rate);
        dest.writeString(type);
        dest.writeParcelable(store, flags);
        dest.writeTypedList(items);
        // order is not written, because writing it would write its products again, this one among
        // them, without end.
        dest.writeString(cooking_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Stores any int as given, including 0 or a value above stock_left.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getStock_left() {
        return stock_left;
    }

    public void setStock_left(int stock_left) {
        this.stock_left = stock_left;
    }

    public int getMax_feed() {
        return max_feed;
    }

    public void setMax_feed(int max_feed) {
        this.max_feed = max_feed;
    }

    public int getMin_feed() {
        return min_feed;
    }

    public void setMin_feed(int min_feed) {
        this.min_feed = min_feed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ArrayList<String> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<String> pictures) {
        this.pictures = pictures;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getPickup_start_time() {
        return pickup_start_time;
    }

    public void setPickup_start_time(String pickup_start_time) {
        this.pickup_start_time = pickup_start_time;
    }

    public String getPickup_end_time() {
        return pickup_end_time;
    }

    public void setPickup_end_time(String pickup_end_time) {
        this.pickup_end_time = pickup_end_time;
    }

    public int getCutoff_time() {
        return cutoff_time;
    }

    public void setCutoff_time(int cutoff_time) {
        this.cutoff_time = cutoff_time;
    }

    public int getCustomer_rate() {
        return customer_rate;
    }

    public void setCustomer_rate(int customer_rate) {
        this.customer_rate = customer_rate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public String getCooking_time() {
        return cooking_time;
    }

    public void setCooking_time(String cooking_time) {
        this.cooking_time = cooking_time;
    }

    public Order getOrder() {
        return order;
    }

    /**
     * Sets only this side of the link; the order's product list is not changed.
     */
    public void setOrder(Order order) {
        this.order = order;
    }
}
