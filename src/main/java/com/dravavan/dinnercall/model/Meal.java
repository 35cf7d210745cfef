/*
 * Base data for one meal, read from a reply and then completed on the client. store and image have
 * setters; every other field is read-only. Subclasses reach the protected fields directly, and
 * this class holds no parcel code of its own.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

/**
 * what ready-to-eat and ready-to-cook meals have in common
 */
public class Meal {
    /**
     * The fields are protected because ReadyToEat and ReadyToCook parcel them directly. store is
     * not in the JSON; Service.linkData* sets it. pictures holds URLs, and the list adapters
     * expect at least one. image is the downloaded first picture and is never read from JSON.
     */
    protected String id;
    protected String title;
    protected int cutoff_time;
    protected float price;
    protected float calories;
    protected int customer_rate;
    protected int min_feed;
    protected int max_feed;
    protected int stock_left;
    protected ArrayList<String> pictures;
    protected ArrayList<String> allergens;
    /**
     * transient keeps the bitmap out of Java serialization.
     */
    protected transient Bitmap image;
    protected Store store;
    protected Date date;
    protected ArrayList<Item> items;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCutoff_time() {
        return cutoff_time;
    }

    public float getPrice() {
        return price;
    }

    public float getCalories() {
        return calories;
    }

    public int getCustomer_rate() {
        return customer_rate;
    }

    public int getMin_feed() {
        return min_feed;
    }

    public int getMax_feed() {
        return max_feed;
    }

    public int getStock_left() {
        return stock_left;
    }

    public ArrayList<String> getPictures() {
        return pictures;
    }

    public ArrayList<String> getAllergens() {
        return allergens;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * The bitmap is cached on the instance, so any holder of this Meal sees it.
     */
    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Store getStore() {
        return store;
    }

    /**
     * Links the meal to its store after parsing; the reference is stored, not copied.
     */
    public void setStore(Store store) {
        this.store = store;
    }

    public Date getDate() {
        return date;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
