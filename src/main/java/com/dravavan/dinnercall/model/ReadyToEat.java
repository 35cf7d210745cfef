/*
 * A Meal with a date that can be passed through an Android Parcel. It writes and reads the same
 * inherited fields as the cooking variant, but it puts the date right after id and has no cooking
 * time. The two parcel layouts therefore cannot be read by each other's CREATOR.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ReadyToEat extends Meal implements Parcelable {

	public static final Parcelable.Creator<ReadyToEat> CREATOR = new Parcelable.Creator<ReadyToEat>() {
		@Override
		public ReadyToEat createFromParcel(Parcel in) {
			return new ReadyToEat(in);
		}

		@Override
		public ReadyToEat[] newArray(int size) {
			return new ReadyToEat[size];
		}
	};
	
	protected ReadyToEat(Parcel in) {
		id = in.readString();
		// The date is sent as a long of epoch milliseconds and rebuilt here as a new Date, so date
		// must be non-null when writeToParcel runs.
		date = new Date(in.readLong());
        title = in.readString();
        cutoff_time = in.readInt();
        price = in.readFloat();
        calories = in.readFloat();
        customer_rate = in.readInt();
        min_feed = in.readInt();
        max_feed = in.readInt();
        stock_left = in.readInt();
        pictures = in.createStringArrayList();
        image = (Bitmap) in.readParcelable(Bitmap.class.getClassLoader());
        allergens = in.createStringArrayList();
        store = in.readParcelable(Store.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeLong(date.getTime());
        dest.writeString(title);
        dest.writeInt(cutoff_time);
        dest.writeFloat(price);
        dest.writeFloat(calories);
        dest.writeInt(customer_rate);
        dest.writeInt(min_feed);
        dest.writeInt(max_feed);
        dest.writeInt(stock_left);
        dest.writeStringList(pictures);
        dest.writeParcelable(image, flags);
        dest.writeStringList(allergens);
        dest.writeParcelable(store, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
    public String toString() {
        // The text form is only the title, so anything that shows these objects through toString
        // shows meal titles.
        return getTitle();
    }
}
