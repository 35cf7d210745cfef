/*
 * A Meal that also carries a cooking time and can be passed through an Android Parcel. The Parcel
 * constructor reads the inherited meal fields and then cooking_time in exactly the order
 * writeToParcel writes them. CREATOR is what Android calls to rebuild instances, or arrays of
 * them, from a parcel.
 */
package com.dravavan.dinnercall.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ReadyToCook extends Meal implements Parcelable {
	private String cooking_time;

	public static final Parcelable.Creator<ReadyToCook> CREATOR = new Parcelable.Creator<ReadyToCook>() {
		@Override
		public ReadyToCook createFromParcel(Parcel in) {
			return new ReadyToCook(in);
		}

		@Override
		public ReadyToCook[] newArray(int size) {
			return new ReadyToCook[size];
		}
	};
	
	/**
	 * Each read must mirror writeToParcel one for one, because a parcel has no field names.
	 * Adding, removing or reordering a field on only one side shifts every later read: if the id
	 * read were dropped, title would receive the id string.
	 */
	protected ReadyToCook(Parcel in) {
		id = in.readString();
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
        // cooking_time is read last because writeToParcel writes it last, after store.
        cooking_time = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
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
        dest.writeString(cooking_time);
	}

	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}

	public String getCooking_time() {
		return cooking_time;
	}

	public void setCooking_time(String cooking_time) {
		this.cooking_time = cooking_time;
	}
}
