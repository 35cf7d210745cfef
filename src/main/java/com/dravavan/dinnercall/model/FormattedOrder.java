/*
 * Holds one order as shown on screen: number, times, price, store details and location, lanes,
 * status, contact numbers and its meals. RetrieveOrdersListNetworkTask fills lists of it from JSON
 * with Gson, which matches JSON keys to these field names and turns dates through the registered
 * DateDeserializer. The class is also Parcelable so an order can move between Android components.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * a helper object which is used to display orders
 */
public class FormattedOrder implements Parcelable {
    private String number;
    private Date pickup_time;
    private double price;
    private String store_address;
    private ArrayList<FormattedProduct> meals;
    private Bitmap storeBitmapImage;
    private String company;
    private Date current_store_time;
    private String store_city;
    private double lat;
    private double lng;
    private int lanes_number;
    /**
     * Compared by RetrieveOrdersListNetworkTask.findOrderById with the order id kept in GlobalVars
     * to pick the order to reopen.
     */
    private String id;
    private String picture;
    private int selected_lane;
    private String status;
    private String phone_number;
    private String extension_number;

    /**
     * Reads fields in exactly the order writeToParcel writes them; the parcel carries no names, so
     * a mismatch shifts every later value. Each Date comes back from its millisecond count.
     */
    protected FormattedOrder(Parcel in) {
        number = in.readString();
        pickup_time = new Date(in.readLong());
        current_store_time = new Date(in.readLong());
        price = in.readDouble();
        store_address = in.readString();
        store_city = in.readString();
        company = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        lanes_number = in.readInt();
        selected_lane = in.readInt();
        id = in.readString();
        status = in.readString();
        picture = in.readString();
        phone_number = in.readString();
        extension_number = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        // getTime gives milliseconds since the epoch and the constructor passes that long to new
        // Date, so a time of 1500 ms is written as 1500 and read back as an equal Date.
        dest.writeLong(pickup_time.getTime());
        dest.writeLong(current_store_time.getTime());
        dest.writeDouble(price);
        dest.writeString(store_address);
        dest.writeString(store_city);
        dest.writeString(company);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeInt(lanes_number);
        dest.writeInt(selected_lane);
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(picture);
        dest.writeString(phone_number);
        dest.writeString(extension_number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild an order and newArray to size arrays of them.
     */
    public static final Parcelable.Creator<FormattedOrder> CREATOR = new Parcelable.Creator<FormattedOrder>() {
        @Override
        public FormattedOrder createFromParcel(Parcel in) {
            return new FormattedOrder(in);
        }

        @Override
        public FormattedOrder[] newArray(int size) {
            return new FormattedOrder[size];
        }
    };

    public int getSelected_lane() {
        return selected_lane;
    }

    public void setSelected_lane(int selected_lane) {
        this.selected_lane = selected_lane;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCurrent_store_time() {
        return current_store_time;
    }

    public void setCurrent_store_time(Date current_store_time) {
        this.current_store_time = current_store_time;
    }

    public String getStore_city() {
        return store_city;
    }

    public void setStore_city(String store_city) {
        this.store_city = store_city;
    }

    /**
     * setPrice, setLat and setLng each have a double and a float overload that store into the same
     * double field; a float argument picks the float version and widens, so 0.1f is stored as
     * about 0.10000000149, while 12.5f stays exactly 12.5.
     */
    public void setPrice(double price) {
        this.price = price;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    /**
     * The float is widened to double, so precision beyond about seven significant digits is
     * already lost before it is stored.
     */
    public void setLat(float lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public int getLanes_number() {
        return lanes_number;
    }

    public void setLanes_number(int lanes_number) {
        this.lanes_number = lanes_number;
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Same widening as the float setLat; setPrice(double) above keeps the full double.
     */
    public void setPrice(float price) {
        this.price = price;
    }

    public Date getPickup_time() {
        return pickup_time;
    }

    public void setPickup_time(Date pickup_time) {
        this.pickup_time = pickup_time;
    }

    public String getStore_address() {
        return store_address;
    }

    public void setStore_address(String store_address) {
        this.store_address = store_address;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show in this order.
     */
    public ArrayList<FormattedProduct> getMeals() {
        return meals;
    }

    public void setMeals(ArrayList<FormattedProduct> meals) {
        this.meals = meals;
    }

    public Bitmap getStoreBitmapImage() {
        return storeBitmapImage;
    }

    public void setStoreBitmapImage(Bitmap storeBitmapImage) {
        this.storeBitmapImage = storeBitmapImage;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getExtension_number() {
        return extension_number;
    }

    public void setExtension_number(String extension_number) {
        this.extension_number = extension_number;
    }
}
