/*
 * Carries one history entry that can be parcelled whole: all five fields are written and read back
 * in the same order. The date crosses the parcel as epoch milliseconds, with -1 as the marker for
 * a missing date.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * one entry of the account history, such as an order or a reload
 */
public class History implements Parcelable {
    /**
     * type "order" marks an order; its date is shown as stored, other dates are shifted to the
     * local time zone. date may be null; it is parcelled as -1 and reads back as null.
     */
    private String name;
    private Date date;
    private String type;
    private String description;
    private double price;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected History(Parcel in) {
        name = in.readString();
        // Example: a null date is written as -1, this reads -1 and the date comes back null; any
        // other value becomes a Date that many milliseconds from the epoch.
        long time = in.readLong();
        date = time == -1 ? null : new Date(time);
        type = in.readString();
        description = in.readString();
        price = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // getTime gives epoch milliseconds, which the constructor turns back into an equal Date.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(type);
        dest.writeString(description);
        dest.writeDouble(price);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so no flags are reported.
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild History objects from a parcel.
     */
    public static final Parcelable.Creator<History> CREATOR = new Parcelable.Creator<History>() {
        @Override
        public History createFromParcel(Parcel in) {
            return new History(in);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }
}
