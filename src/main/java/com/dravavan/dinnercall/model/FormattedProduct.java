/*
 * Holds one product of an order: title, servings, price, rating, type, cooking time, feed range,
 * recipe and an optional Bitmap, plus a link to the FormattedOrder it belongs to. It is
 * Parcelable, writing its fields in a fixed order and nesting the linked order as its own parcel.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * a helper object which holds the data of a product of an order
 */
public class FormattedProduct implements Parcelable {
    private String id;
    private String title;
    private int serving_number;
    /**
     * Stored as float, while FormattedOrder keeps its price as a double.
     */
    private float price;
    private int customer_rate;
    private Bitmap bitmapImage;
    private String type;
    /**
     * May be null; writeParcelable writes a null marker and readParcelable then returns null.
     */
    private FormattedOrder formattedOrder;
    private int cooking_time;
    private int max_feed;
    private int min_feed;
    private String recipe;

    /**
     * Must read the same sequence writeToParcel writes: id, title, serving_number, price,
     * customer_rate, type, the order, cooking_time, max_feed, min_feed, recipe; changing one side
     * alone shifts every later value.
     */
    protected FormattedProduct(Parcel in) {
        id = in.readString();
        title = in.readString();
        serving_number = in.readInt();
        price = in.readFloat();
        customer_rate = in.readInt();
        type = in.readString();
        // FormattedOrder's class loader is needed to find its CREATOR; the order read here is a
        // new object, so two products of one order, parcelled separately, come back linked to two
        // separate orders.
        formattedOrder = in.readParcelable(FormattedOrder.class.getClassLoader());
        cooking_time = in.readInt();
        max_feed = in.readInt();
        min_feed = in.readInt();
        recipe = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeInt(serving_number);
        dest.writeFloat(price);
        dest.writeInt(customer_rate);
        dest.writeString(type);
        dest.writeParcelable(formattedOrder, flags);
        dest.writeInt(cooking_time);
        dest.writeInt(max_feed);
        dest.writeInt(min_feed);
        dest.writeString(recipe);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild products from a parcel and make arrays for them.
     */
    public static final Parcelable.Creator<FormattedProduct> CREATOR = new Parcelable.Creator<FormattedProduct>() {
        @Override
        public FormattedProduct createFromParcel(Parcel in) {
            return new FormattedProduct(in);
        }

        @Override
        public FormattedProduct[] newArray(int size) {
            return new FormattedProduct[size];
        }
    };

    public Bitmap getBitmapImage() {
        return bitmapImage;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = bitmapImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getServing_number() {
        return serving_number;
    }

    public void setServing_number(int serving_number) {
        this.serving_number = serving_number;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getCustomer_rate() {
        return customer_rate;
    }

    public void setCustomer_rate(int customer_rate) {
        this.customer_rate = customer_rate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the linked order itself, not a copy.
     */
    public FormattedOrder getFormattedOrder() {
        return formattedOrder;
    }

    public void setFormattedOrder(FormattedOrder formattedOrder) {
        this.formattedOrder = formattedOrder;
    }

    public int getCooking_time() {
        return cooking_time;
    }

    public void setCooking_time(int cooking_time) {
        this.cooking_time = cooking_time;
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

    public String getRecipe() {
        return recipe;
    }

    public void setRecipe(String recipe) {
        this.recipe = recipe;
    }
}
