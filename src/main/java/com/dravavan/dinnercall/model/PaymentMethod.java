/*
 * A payment method code and the amount paid with it, parcelled as a string and then a double.
 * OrderResponse rebuilds lists of it through CREATOR.
 */
package com.dravavan.dinnercall.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * one way a paid order was paid and how much of it
 */
public class PaymentMethod implements Parcelable {
    /**
     * method is "DB" (DinnerBucks), "AB" (account balance) or "CC" (credit card).
     */
    private String method;
    private double amount;

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected PaymentMethod(Parcel in) {
        // A round trip keeps both values exactly, because the double is written as its full 64-bit
        // value.
        method = in.readString();
        amount = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(method);
        // The amount follows the method string; reading them in the other order would misalign the
        // parcel.
        dest.writeDouble(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
        @Override
        public PaymentMethod createFromParcel(Parcel in) {
            return new PaymentMethod(in);
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    public String getMethod() {
        return method;
    }

    public double getAmount() {
        return amount;
    }
}
